/*
 * Bus event holding one article reference for subscribers.
 */
package com.zalranor.bus;

import com.zalranor.database.Article;

public class EventArticleUpdate {
    public Article article;

    public EventArticleUpdate(Article article) {
        this.article = article;
    }
}
