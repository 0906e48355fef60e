/*
 * Holds one greenDAO session over a database, with a DAO for Article and one for Category. The
 * constructor clones each DAO's shared config so this session gets its own identity scope. It then
 * registers both DAOs, so the base session can route entity calls by class.
 */
package com.zalranor.database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig articleDaoConfig;
    private final DaoConfig categoryDaoConfig;

    private final ArticleDao articleDao;
    private final CategoryDao categoryDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope private to this session; the given scope type decides
        // how loaded entities are cached.
        articleDaoConfig = daoConfigMap.get(ArticleDao.class).clone();
        articleDaoConfig.initIdentityScope(type);

        categoryDaoConfig = daoConfigMap.get(CategoryDao.class).clone();
        categoryDaoConfig.initIdentityScope(type);

        articleDao = new ArticleDao(articleDaoConfig, this);
        categoryDao = new CategoryDao(categoryDaoConfig, this);

        registerDao(Article.class, articleDao);
        registerDao(Category.class, categoryDao);
    }
    
    /**
     * Clears only cached entity instances; database rows are untouched, and later loads build
     * fresh objects.
     */
    public void clear() {
        articleDaoConfig.getIdentityScope().clear();
        categoryDaoConfig.getIdentityScope().clear();
    }

    public ArticleDao getArticleDao() {
        return articleDao;
    }

    public CategoryDao getCategoryDao() {
        return categoryDao;
    }

}
