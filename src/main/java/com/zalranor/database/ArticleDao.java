/*
 * Maps Article objects to rows of the SQLite table ARTICLE for greenDAO's AbstractDao, which calls
 * these overrides when it inserts, updates, loads or refreshes entities. One column order links
 * every part of the file: the ordinal of each Properties entry, its position in CREATE TABLE, its
 * bind index minus one in bindValues, and its cursor offset in both readEntity methods. Adding,
 * removing or moving a column therefore means changing all five places in the same way.
 * createTable and dropTable are static and need only an open SQLiteDatabase, so schema setup can
 * run before any DAO instance exists.
 */
package com.zalranor.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table ARTICLE.
*/
public class ArticleDao extends AbstractDao<Article, Long> {

    /**
     * The same table name is written literally in the SQL of createTable and dropTable, so
     * renaming the table means changing those strings as well.
     */
    public static final String TABLENAME = "ARTICLE";

    /**
     * Properties of entity Article.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The Property arguments are the ordinal, the Java type, the field name, whether it is the
         * primary key, and the column name. Id is the only primary key, stored in "_id", and the
         * ordinals 0 to 23 are the column positions that the rest of the file uses.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Guid = new Property(1, String.class, "guid", false, "GUID");
        public final static Property Comment_count = new Property(2, String.class, "comment_count", false, "COMMENT_COUNT");
        public final static Property AuthorName = new Property(3, String.class, "authorName", false, "AUTHOR_NAME");
        public final static Property AuthorEmail = new Property(4, String.class, "authorEmail", false, "AUTHOR_EMAIL");
        /**
         * A Date property is backed by an INTEGER column holding epoch milliseconds, so queries on
         * it compare numbers.
         */
        public final static Property Date = new Property(5, java.util.Date.class, "date", false, "DATE");
        public final static Property Content = new Property(6, String.class, "content", false, "CONTENT");
        public final static Property Title = new Property(7, String.class, "title", false, "TITLE");
        public final static Property Excerpt = new Property(8, String.class, "excerpt", false, "EXCERPT");
        public final static Property Status = new Property(9, String.class, "status", false, "STATUS");
        public final static Property Password = new Property(10, String.class, "password", false, "PASSWORD");
        public final static Property Name = new Property(11, String.class, "name", false, "NAME");
        public final static Property Parent = new Property(12, Integer.class, "parent", false, "PARENT");
        public final static Property Type = new Property(13, String.class, "type", false, "TYPE");
        public final static Property Slug = new Property(14, String.class, "slug", false, "SLUG");
        public final static Property MobileAppLink = new Property(15, String.class, "mobileAppLink", false, "MOBILE_APP_LINK");
        public final static Property MobileAppTeaser = new Property(16, String.class, "mobileAppTeaser", false, "MOBILE_APP_TEASER");
        public final static Property Abgelaufen = new Property(17, String.class, "abgelaufen", false, "ABGELAUFEN");
        public final static Property DontPush = new Property(18, String.class, "dontPush", false, "DONT_PUSH");
        public final static Property Thumbnail = new Property(19, String.class, "thumbnail", false, "THUMBNAIL");
        /**
         * Boolean properties are backed by INTEGER columns holding 0 or 1. A query condition must
         * therefore compare with numbers, not with text.
         */
        public final static Property IsFavorit = new Property(20, Boolean.class, "isFavorit", false, "IS_FAVORIT");
        public final static Property Read = new Property(21, Boolean.class, "read", false, "READ");
        public final static Property CategorieIds = new Property(22, String.class, "categorieIds", false, "CATEGORIE_IDS");
        public final static Property CategorieNames = new Property(23, String.class, "categorieNames", false, "CATEGORIE_NAMES");
    };


    /**
     * Builds the DAO without a session.
     */
    public ArticleDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Builds the DAO with a session; AbstractDao keeps the session for its own use.
     */
    public ArticleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement becomes CREATE TABLE IF NOT EXISTS, so it is a no-op when
        // the table already exists. Without it, a second call fails with an SQLException.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns are declared in ordinal order. '_id' INTEGER PRIMARY KEY is the SQLite rowid, so
        // an insert that leaves it NULL gets the next free id. Booleans and the date use INTEGER
        // affinity.
        db.execSQL("CREATE TABLE " + constraint + "'ARTICLE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'GUID' TEXT," + // 1: guid
                "'COMMENT_COUNT' TEXT," + // 2: comment_count
                "'AUTHOR_NAME' TEXT," + // 3: authorName
                "'AUTHOR_EMAIL' TEXT," + // 4: authorEmail
                "'DATE' INTEGER," + // 5: date
                "'CONTENT' TEXT," + // 6: content
                "'TITLE' TEXT," + // 7: title
                "'EXCERPT' TEXT," + // 8: excerpt
                "'STATUS' TEXT," + // 9: status
                "'PASSWORD' TEXT," + // 10: password
                "'NAME' TEXT," + // 11: name
                "'PARENT' INTEGER," + // 12: parent
                "'TYPE' TEXT," + // 13: type
                "'SLUG' TEXT," + // 14: slug
                "'MOBILE_APP_LINK' TEXT," + // 15: mobileAppLink
                "'MOBILE_APP_TEASER' TEXT," + // 16: mobileAppTeaser
                "'ABGELAUFEN' TEXT," + // 17: abgelaufen
                "'DONT_PUSH' TEXT," + // 18: dontPush
                "'THUMBNAIL' TEXT," + // 19: thumbnail
                "'IS_FAVORIT' INTEGER," + // 20: isFavorit
                "'READ' INTEGER," + // 21: read
                "'CATEGORIE_IDS' TEXT," + // 22: categorieIds
                "'CATEGORIE_NAMES' TEXT);"); // 23: categorieNames
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists, dropping a table that is not there is a no-op; without it, execSQL throws
        // an SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ARTICLE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Article entity) {
        // Resets every parameter to NULL. Each null field below is skipped rather than bound, so
        // without this reset a statement reused for another entity would keep that entity's old
        // value for those fields.
        stmt.clearBindings();

        Long id = entity.getId();
        // When id is null the parameter stays NULL and SQLite chooses the row id on insert.
        if (id != null) {
            // Bind indexes start at 1, so each index is the property ordinal plus one: id (ordinal
            // 0) binds at 1, and categorieNames (ordinal 23) binds at 24.
            stmt.bindLong(1, id);
        }
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(2, guid);
        }
        String comment_count = entity.getComment_count();
        if (comment_count != null) {
            stmt.bindString(3, comment_count);
        }
        String authorName = entity.getAuthorName();
        if (authorName != null) {
            stmt.bindString(4, authorName);
        }
        String authorEmail = entity.getAuthorEmail();
        if (authorEmail != null) {
            stmt.bindString(5, authorEmail);
        }
        java.util.Date date = entity.getDate();
        if (date != null) {
            // The date is stored as Date.getTime(), epoch milliseconds; readEntity rebuilds it
            // with new Date(long), so it round-trips to the millisecond.
            stmt.bindLong(6, date.getTime());
        }
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(7, content);
        }
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(8, title);
        }
        String excerpt = entity.getExcerpt();
        if (excerpt != null) {
            stmt.bindString(9, excerpt);
        }
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(10, status);
        }
        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(11, password);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(12, name);
        }
        Integer parent = entity.getParent();
        if (parent != null) {
            // The Integer is unboxed and widened to long, because SQLiteStatement binds integers
            // only as long.
            stmt.bindLong(13, parent);
        }
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(14, type);
        }
        String slug = entity.getSlug();
        if (slug != null) {
            stmt.bindString(15, slug);
        }
        String mobileAppLink = entity.getMobileAppLink();
        if (mobileAppLink != null) {
            stmt.bindString(16, mobileAppLink);
        }
        String mobileAppTeaser = entity.getMobileAppTeaser();
        if (mobileAppTeaser != null) {
            stmt.bindString(17, mobileAppTeaser);
        }
        String abgelaufen = entity.getAbgelaufen();
        if (abgelaufen != null) {
            stmt.bindString(18, abgelaufen);
        }
        String dontPush = entity.getDontPush();
        if (dontPush != null) {
            stmt.bindString(19, dontPush);
        }
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(20, thumbnail);
        }
        Boolean isFavorit = entity.getIsFavorit();
        if (isFavorit != null) {
            // true binds 1 and false binds 0, while null binds nothing and stays NULL, so all
            // three states survive a save.
            stmt.bindLong(21, isFavorit ? 1l: 0l);
        }
        Boolean read = entity.getRead();
        if (read != null) {
            stmt.bindLong(22, read ? 1l: 0l);
        }
        String categorieIds = entity.getCategorieIds();
        if (categorieIds != null) {
            stmt.bindString(23, categorieIds);
        }
        String categorieNames = entity.getCategorieNames();
        if (categorieNames != null) {
            // The last parameter. Its index 24 equals the column count, which is a quick check
            // that no column was skipped.
            stmt.bindString(24, categorieNames);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is always the first ARTICLE column, at offset + 0; a NULL id gives a null key
        // instead of 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Article readEntity(Cursor cursor, int offset) {
        // offset is the cursor index of the first ARTICLE column; table column i is read at offset
        // + i. The arguments follow the constructor's parameter order, and each NULL becomes null
        // rather than the cursor's default of 0 or an empty value.
        Article entity = new Article( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // guid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // comment_count
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // authorName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // authorEmail
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // date
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // content
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // title
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // excerpt
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // status
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // password
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // name
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // parent
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // type
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // slug
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // mobileAppLink
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // mobileAppTeaser
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // abgelaufen
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // dontPush
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // thumbnail
            cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0, // isFavorit
            cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0, // read
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // categorieIds
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23) // categorieNames
        );
        // Each call returns a new Article; the refilling overload below changes an existing one
        // instead.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Article entity, int offset) {
        // Refills an existing instance in place. Every field is set, and NULL columns set null, so
        // no value from the entity's earlier state survives the refresh.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setComment_count(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAuthorName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAuthorEmail(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // Rebuilds the Date from the stored epoch milliseconds, the reverse of the bindLong(6,
        // date.getTime()) call in bindValues.
        entity.setDate(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setContent(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTitle(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setExcerpt(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setStatus(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setPassword(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setName(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setParent(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setType(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setSlug(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setMobileAppLink(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setMobileAppTeaser(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setAbgelaufen(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setDontPush(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setThumbnail(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        // Any nonzero stored value counts as true, not only 1; NULL stays null.
        entity.setIsFavorit(cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0);
        entity.setRead(cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0);
        entity.setCategorieIds(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setCategorieNames(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Article entity, long rowId) {
        // Writes the SQLite row id from the insert into the entity, so later updates and deletes
        // of the same object find its row. The value is also returned as the entity's key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Article entity) {
        // A null entity gives a null key instead of a NullPointerException; an entity that was
        // never inserted also gives null, through its null id.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that Article instances can be changed after creation,
        // which the id write-back above and the refilling readEntity need.
        return true;
    }
    
}
