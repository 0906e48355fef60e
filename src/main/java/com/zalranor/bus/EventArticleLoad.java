/*
 * Bus event with loaded articles; the constructor copies the given list's elements into its own
 * list.
 */
package com.zalranor.bus;

import com.zalranor.database.Article;

import java.util.ArrayList;

public class EventArticleLoad {
    public ArrayList<Article> articleList = new ArrayList<>();

    public EventArticleLoad(ArrayList<Article> aList) {
        articleList.addAll(aList);
    }
}
