/*
 * Holds one row of the ARTICLE table as plain fields, with getters and setters used by ArticleDao.
 * ArticleDao builds instances with the 24-argument constructor and refills them through the
 * setters, both in the column order fixed by ArticleDao.Properties. Any null field is stored as
 * SQL NULL, so a null Boolean or Integer means "no value" and not false or zero. Serializable lets
 * an instance be written through Java serialization as one object. getTime turns the stored date
 * into display text.
 */
package com.zalranor.database;

// KEEP INCLUDES - put your custom includes here
import java.text.SimpleDateFormat;
// KEEP INCLUDES END
/**
 * Entity mapped to table ARTICLE.
 */
public class Article implements java.io.Serializable {

    /**
     * Null until the row is inserted: ArticleDao binds no id then, SQLite assigns the INTEGER
     * PRIMARY KEY, and updateKeyAfterInsert writes that value back here.
     */
    private Long id;
    private String guid;
    private String comment_count;
    private String authorName;
    private String authorEmail;
    /**
     * The only Date field; ArticleDao stores it as milliseconds since the epoch in the INTEGER
     * column DATE.
     */
    private java.util.Date date;
    private String content;
    private String title;
    private String excerpt;
    private String status;
    private String password;
    private String name;
    /**
     * Kept as an Integer so a NULL column stays null instead of becoming 0.
     */
    private Integer parent;
    private String type;
    private String slug;
    private String mobileAppLink;
    private String mobileAppTeaser;
    private String abgelaufen;
    private String dontPush;
    private String thumbnail;
    /**
     * isFavorit and read are three-state: null, true or false. ArticleDao stores them as NULL, 1
     * or 0 and reads any nonzero value back as true.
     */
    private Boolean isFavorit;
    private Boolean read;
    /**
     * categorieIds and categorieNames are single strings; nothing in this class splits or parses
     * them.
     */
    private String categorieIds;
    private String categorieNames;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public Article() {
    }

    /**
     * Every other field stays null, and bindValues writes each of them as NULL.
     */
    public Article(Long id) {
        this.id = id;
    }

    /**
     * The parameter order must match column offsets 0 to 23 in ArticleDao.readEntity. Most
     * parameters are Strings, so swapping two of them still compiles but puts values in the wrong
     * fields.
     */
    public Article(Long id, String guid, String comment_count, String authorName, String authorEmail, java.util.Date date, String content, String title, String excerpt, String status, String password, String name, Integer parent, String type, String slug, String mobileAppLink, String mobileAppTeaser, String abgelaufen, String dontPush, String thumbnail, Boolean isFavorit, Boolean read, String categorieIds, String categorieNames) {
        this.id = id;
        this.guid = guid;
        this.comment_count = comment_count;
        this.authorName = authorName;
        this.authorEmail = authorEmail;
        this.date = date;
        this.content = content;
        this.title = title;
        this.excerpt = excerpt;
        this.status = status;
        this.password = password;
        this.name = name;
        this.parent = parent;
        this.type = type;
        this.slug = slug;
        this.mobileAppLink = mobileAppLink;
        this.mobileAppTeaser = mobileAppTeaser;
        this.abgelaufen = abgelaufen;
        this.dontPush = dontPush;
        this.thumbnail = thumbnail;
        this.isFavorit = isFavorit;
        this.read = read;
        this.categorieIds = categorieIds;
        this.categorieNames = categorieNames;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getComment_count() {
        return comment_count;
    }

    public void setComment_count(String comment_count) {
        this.comment_count = comment_count;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorEmail() {
        return authorEmail;
    }

    public void setAuthorEmail(String authorEmail) {
        this.authorEmail = authorEmail;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public void setExcerpt(String excerpt) {
        this.excerpt = excerpt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getParent() {
        return parent;
    }

    public void setParent(Integer parent) {
        this.parent = parent;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getMobileAppLink() {
        return mobileAppLink;
    }

    public void setMobileAppLink(String mobileAppLink) {
        this.mobileAppLink = mobileAppLink;
    }

    public String getMobileAppTeaser() {
        return mobileAppTeaser;
    }

    public void setMobileAppTeaser(String mobileAppTeaser) {
        this.mobileAppTeaser = mobileAppTeaser;
    }

    public String getAbgelaufen() {
        return abgelaufen;
    }

    public void setAbgelaufen(String abgelaufen) {
        this.abgelaufen = abgelaufen;
    }

    public String getDontPush() {
        return dontPush;
    }

    public void setDontPush(String dontPush) {
        this.dontPush = dontPush;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Boolean getIsFavorit() {
        return isFavorit;
    }

    public void setIsFavorit(Boolean isFavorit) {
        this.isFavorit = isFavorit;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public String getCategorieIds() {
        return categorieIds;
    }

    public void setCategorieIds(String categorieIds) {
        this.categorieIds = categorieIds;
    }

    public String getCategorieNames() {
        return categorieNames;
    }

    public void setCategorieNames(String categorieNames) {
        this.categorieNames = categorieNames;
    }

    // KEEP METHODS - put your custom methods here

    /**
     * The date for display, e.g. "24.12.2015 18:30"; empty when the article has no date.
     */
    public String getTime() {
        // A missing date gives an empty string instead of an exception from format(null).
        if (date == null) {
            return "";
        }
        // A new SimpleDateFormat is created on each call because that class keeps internal state
        // and cannot be shared across threads. The pattern uses the default time zone and
        // zero-pads day, month, hour and minute to two digits, with a four-digit year and a
        // 24-hour clock.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(date);
    }
    // KEEP METHODS END

}
