/*
 * Bus event holding one article reference; the article itself is not copied.
 */
package com.zalranor.bus;

import com.zalranor.database.Article;

public class EventArticleRead {
    public Article article;

    public EventArticleRead(Article a) {
        this.article = a;
    }
}
