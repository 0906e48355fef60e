/*
 * Bus event holding one article reference, passed on unchanged.
 */
package com.zalranor.bus;

import com.zalranor.database.Article;

public class EventFavoritChanged {
    public Article article;

    public EventFavoritChanged(Article a) {
        this.article = a;
    }
}
