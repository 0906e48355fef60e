/*
 * Carries one comment's fields as plain strings, except for the numeric id. getTime converts the
 * stored date text for display and falls back to the raw text when it cannot be parsed.
 */
package com.zalranor.database;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A comment as the server sends it (GET comments/<id>). Not stored in the database.
 */
public class Comment {

    /**
     * A primitive long, so an id that is never set reads as 0, not null.
     */
    private long id;
    private String post_ID;
    private String date;
    private String content;
    private String parent;
    private String authorEmail;
    private String authorId;
    private String authorName;

    public Comment() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPost_ID() {
        return post_ID;
    }

    public void setPost_ID(String post_ID) {
        this.post_ID = post_ID;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getAuthorEmail() {
        return authorEmail;
    }

    public void setAuthorEmail(String authorEmail) {
        this.authorEmail = authorEmail;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    /**
     * The date for display: the server's "yyyy-MM-dd HH:mm:ss" shown as "dd.MM.yyyy HH:mm".
     * A date in another form is shown as it came.
     */
    public String getTime() {
        // A null date gives an empty string, as in Article.getTime.
        if (date == null) {
            return "";
        }
        try {
            // Both formatters are created on each call because SimpleDateFormat cannot be shared
            // across threads. parse reads from the start of the text and ignores anything after
            // the seconds.
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
            return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(d);
        } catch (ParseException e) {
            // Text that does not start in the expected form is returned unchanged rather than
            // dropped.
            return date;
        }
    }
}
