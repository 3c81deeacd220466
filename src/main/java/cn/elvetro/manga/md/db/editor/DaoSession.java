/*
 * Builds one ArticleDao and one ArticlePicDao per session from the configs that DaoMaster
 * registered and returns them through the getters; ArticleDataBaseDao opens its session with
 * IdentityScopeType.None. Both classes must be in the map, or construction fails on a null config.
 */
package cn.elvetro.manga.md.db.editor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * greenDAO session of this package's schema; hands out its DAOs.
 */
public class DaoSession extends AbstractDaoSession {
    private final DaoConfig articleDaoConfig;
    private final ArticleDao articleDao;
    private final DaoConfig articlePicDaoConfig;
    private final ArticlePicDao articlePicDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloned so the identity scope set up next is this session's own, while the master's map
        // stays as registered for other sessions.
        articleDaoConfig = daoConfigMap.get(ArticleDao.class).clone();
        articleDaoConfig.initIdentityScope(type);
        articleDao = new ArticleDao(articleDaoConfig, this);
        // Registering by entity class lets the session's generic calls find this DAO.
        registerDao(Article.class, articleDao);
        articlePicDaoConfig = daoConfigMap.get(ArticlePicDao.class).clone();
        articlePicDaoConfig.initIdentityScope(type);
        articlePicDao = new ArticlePicDao(articlePicDaoConfig, this);
        registerDao(ArticlePic.class, articlePicDao);
    }

    public ArticleDao getArticleDao() {
        return articleDao;
    }

    public ArticlePicDao getArticlePicDao() {
        return articlePicDao;
    }
}
