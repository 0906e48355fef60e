package com.zalranor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * One database session for the app, built on the application context.
 */
public class Database {

    private static final String DB_NAME = "zalranor-db";

    private static Database instance;

    private final Context context;
    private final DaoMaster.DevOpenHelper helper;
    private final DaoSession daoSession;

    private Database(Context context) {
        this.context = context;
        helper = new DaoMaster.DevOpenHelper(context, DB_NAME, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
    }

    /**
     * Returns the instance for the application context of ctx. A different application context
     * (a new Application, e.g. in a new test run) gets a new instance; the old one is closed.
     */
    public static synchronized Database getInstance(Context ctx) {
        Context appContext = ctx.getApplicationContext();
        if (appContext == null) {
            appContext = ctx;
        }
        if (instance == null || instance.context != appContext) {
            if (instance != null) {
                instance.helper.close();
            }
            instance = new Database(appContext);
        }
        return instance;
    }

    public ArticleDao getArticleDao() {
        return daoSession.getArticleDao();
    }

    public CategoryDao getCatDao() {
        return daoSession.getCategoryDao();
    }
}
