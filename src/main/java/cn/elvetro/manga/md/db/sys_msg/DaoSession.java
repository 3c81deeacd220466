/*
 * Builds the one SystemMessageDao of a session from the config that DaoMaster registered, with an
 * identity scope of the requested type, and returns it through the getter.
 */
package cn.elvetro.manga.md.db.sys_msg;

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
    private final DaoConfig systemMessageDaoConfig;
    private final SystemMessageDao systemMessageDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloned so this session's identity scope does not touch the master's map; a missing entry
        // yields null and construction fails.
        systemMessageDaoConfig = daoConfigMap.get(SystemMessageDao.class).clone();
        systemMessageDaoConfig.initIdentityScope(type);
        systemMessageDao = new SystemMessageDao(systemMessageDaoConfig, this);
        registerDao(SystemMessage.class, systemMessageDao);
    }

    public SystemMessageDao getSystemMessageDao() {
        return systemMessageDao;
    }
}
