/*
 * Builds the one RegisterTaskDao of a session from DaoMaster's registered config, with an identity
 * scope of the requested type; RegisterTaskService asks for IdentityScopeType.None.
 */
package cn.elvetro.manga.md.db.vip_task;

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
    private final DaoConfig registerTaskDaoConfig;
    private final RegisterTaskDao registerTaskDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloned so the scope set next is this session's own; without the registered entry the get
        // yields null and construction fails.
        registerTaskDaoConfig = daoConfigMap.get(RegisterTaskDao.class).clone();
        registerTaskDaoConfig.initIdentityScope(type);
        registerTaskDao = new RegisterTaskDao(registerTaskDaoConfig, this);
        registerDao(RegisterTask.class, registerTaskDao);
    }

    public RegisterTaskDao getRegisterTaskDao() {
        return registerTaskDao;
    }
}
