/*
 * Reads and writes stored messages, limiting queries to the rows the current user may see. Each
 * filtered query adds a uid condition built from getCurrentUids, so results change when
 * UserSession's login state changes. The session uses IdentityScopeType.None, so objects are not
 * cached and every query returns new instances. Edits reach the table only through the dao's
 * update or insert calls.
 */
package cn.elvetro.manga.md.db.sys_msg;

import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.query.QueryBuilder;

import cn.elvetro.manga.logic.UserSession;

import java.util.ArrayList;
import java.util.List;

public class SystemMessageService 
{
	private SystemMessageDao dao;
	
	public SystemMessageService() {
		SQLiteDatabase db = SysMsgDatabaseHelper.getInstance()
		.getWritableDatabase();
		DaoMaster master = new DaoMaster(db);
		dao = master.newSession(IdentityScopeType.None).getSystemMessageDao();
	}
	
	private List<Integer> getCurrentUids() {
		List<Integer> uids = new ArrayList<Integer>();
		// uid 0 is always included. With user 42 logged in the list is [0, 42], otherwise it is
		// just [0].
		uids.add(0);
		if(UserSession.getInstance().isLoggedIn()) {
			uids.add(UserSession.getInstance().getUserInfo().getUserId());
		}
		return uids;
	}
	
	public List<SystemMessage> loadAllSorted() {
		QueryBuilder<SystemMessage> qb = dao.queryBuilder();
        qb.where(SystemMessageDao.Properties.Uid.in(getCurrentUids()));
        qb.orderDesc(SystemMessageDao.Properties.Time);
		return qb.list();
	}
	
	public void deleteById(int id) {
		// deleteById and loadById do not apply the current-uid filter.
		dao.deleteByKey(id);
	}
	
	public void save(SystemMessage sysMessage) {
		// Replaces any row with the same id, so saving a message with an existing id overwrites
		// it.
		dao.insertOrReplace(sysMessage);
	}
	
	public SystemMessage loadById(int id) {
		QueryBuilder<SystemMessage> qb = dao.queryBuilder();
		qb.where(SystemMessageDao.Properties.Id.eq(id));
		// unique returns null when no row has this id.
		return qb.unique();
	}
	
	public List<SystemMessage> loadAllForUsers() {
		QueryBuilder<SystemMessage> qb = dao.queryBuilder();
		qb.where(SystemMessageDao.Properties.Uid.in(getCurrentUids()));
		return qb.list();
	}
	
	public int countUnread() {
		QueryBuilder<SystemMessage> qb = dao.queryBuilder();
		qb.where(SystemMessageDao.Properties.Read.eq(false), SystemMessageDao.Properties.Uid.in(getCurrentUids()));
		return (int)qb.buildCount().count();
	}
	
	/**
	 * Only rows that pass the same unread and uid filter used by countUnread are loaded. The flag
	 * changes on those objects before the list goes to updateInTx.
	 */
	public void markAllRead() {
		QueryBuilder<SystemMessage> qb = dao.queryBuilder();
		qb.where(SystemMessageDao.Properties.Read.eq(false), SystemMessageDao.Properties.Uid.in(getCurrentUids()));
		List<SystemMessage> systemMessages = qb.list();
		for(SystemMessage systemMessage : systemMessages) {
			systemMessage.setRead(true);
		}
		dao.updateInTx(systemMessages);
	}
	
	public void deleteAllForUsers() {
		dao.deleteInTx(loadAllForUsers());
	}
}
