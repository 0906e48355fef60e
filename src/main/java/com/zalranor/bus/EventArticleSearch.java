/*
 * Bus event with search results; the constructor copies the given list's elements into its own
 * list.
 */
package com.zalranor.bus;

import com.zalranor.database.Article;

import java.util.ArrayList;

public class EventArticleSearch {
    public ArrayList<Article> articleList = new ArrayList<>();

    public EventArticleSearch(ArrayList<Article> artList) {
        articleList.addAll(artList);
    }
}
