/*
 * Maps Category objects to rows of the SQLite table CATEGORY for greenDAO's AbstractDao, which
 * calls these overrides to insert, update, load and refresh categories. Six columns are used, and
 * their order is shared by the Properties ordinals, the CREATE TABLE column list, the 1-based bind
 * indexes in bindValues and the cursor offsets in both readEntity methods. A change to one of
 * these must be made in all of them.
 */
package com.zalranor.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table CATEGORY.
*/
public class CategoryDao extends AbstractDao<Category, Long> {

    /**
     * Also written literally in the SQL of createTable and dropTable.
     */
    public static final String TABLENAME = "CATEGORY";

    /**
     * Properties of entity Category.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Id is the primary key, stored in "_id". Ordinals 0 to 5 are the column positions used
         * throughout this class.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Slug = new Property(2, String.class, "slug", false, "SLUG");
        public final static Property Cound = new Property(3, String.class, "cound", false, "COUND");
        public final static Property Parent = new Property(4, String.class, "parent", false, "PARENT");
        /**
         * Active is backed by an INTEGER column holding 0 or 1.
         */
        public final static Property Active = new Property(5, Boolean.class, "active", false, "ACTIVE");
    };


    public CategoryDao(DaoConfig config) {
        super(config);
    }
    
    public CategoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS makes a repeat call a no-op; without it, a second call throws an
        // SQLException.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' INTEGER PRIMARY KEY is the SQLite rowid, so inserting a Category with a null id
        // assigns a new one. PARENT is TEXT here.
        db.execSQL("CREATE TABLE " + constraint + "'CATEGORY' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'SLUG' TEXT," + // 2: slug
                "'COUND' TEXT," + // 3: cound
                "'PARENT' TEXT," + // 4: parent
                "'ACTIVE' INTEGER);"); // 5: active
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists, dropping a missing table does nothing instead of failing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CATEGORY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Category entity) {
        // Resets all six parameters to NULL, so a field skipped below because it is null cannot
        // keep the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // Bind index is the ordinal plus one: id (ordinal 0) binds at 1, and active (ordinal 5)
        // binds at 6. A null id stays NULL so SQLite assigns the row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        String slug = entity.getSlug();
        if (slug != null) {
            stmt.bindString(3, slug);
        }
        String cound = entity.getCound();
        if (cound != null) {
            stmt.bindString(4, cound);
        }
        String parent = entity.getParent();
        if (parent != null) {
            stmt.bindString(5, parent);
        }
        Boolean active = entity.getActive();
        if (active != null) {
            // Stores 1 for true and 0 for false; null is left as NULL.
            stmt.bindLong(6, active ? 1l: 0l);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at offset + 0; NULL gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Category readEntity(Cursor cursor, int offset) {
        // Column i is read at offset + i, in constructor order; NULL columns become null fields.
        Category entity = new Category( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // slug
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // cound
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // parent
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0 // active
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Category entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSlug(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCound(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setParent(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // Any nonzero value reads as true; NULL stays null.
        entity.setActive(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Category entity, long rowId) {
        // Copies the new row id into the entity so later updates and deletes of that object target
        // its row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Category entity) {
        // A null entity, or one never inserted, gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Tells AbstractDao that Category instances can be changed in place, which the id
        // write-back and the refilling readEntity rely on.
        return true;
    }
    
}
