/*
 * Builds one ArticleLikeDao and one ArticleMessageDao per session from the configs that DaoMaster
 * registered, each with its own identity scope of the requested type, and returns them through the
 * getters. The map must hold both DAO classes, or the lookup yields null and construction fails.
 */
package cn.elvetro.manga.md.db.buka;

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
    private final DaoConfig articleLikeDaoConfig;
    private final ArticleLikeDao articleLikeDao;
    private final DaoConfig articleMessageDaoConfig;
    private final ArticleMessageDao articleMessageDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // The config is cloned so that the identity scope set up next belongs to this session
        // alone, and the master's shared map stays as registered for later sessions.
        articleLikeDaoConfig = daoConfigMap.get(ArticleLikeDao.class).clone();
        articleLikeDaoConfig.initIdentityScope(type);
        articleLikeDao = new ArticleLikeDao(articleLikeDaoConfig, this);
        registerDao(ArticleLike.class, articleLikeDao);
        articleMessageDaoConfig = daoConfigMap.get(ArticleMessageDao.class).clone();
        articleMessageDaoConfig.initIdentityScope(type);
        articleMessageDao = new ArticleMessageDao(articleMessageDaoConfig, this);
        registerDao(ArticleMessage.class, articleMessageDao);
    }

    public ArticleLikeDao getArticleLikeDao() {
        return articleLikeDao;
    }

    public ArticleMessageDao getArticleMessageDao() {
        return articleMessageDao;
    }
}
