package cn.elvetro.manga.md.db.sys_msg;

import android.database.sqlite.SQLiteDatabase;

import b.a.a.a.d_2;
import b.a.a.c.h;
import b.a.a.c.j;

import cn.elvetro.manga.logic.UserSession2;

import java.util.ArrayList;
import java.util.List;

public class SystemMessageService 
{
	private SystemMessageDao dao;
	
	/**
	 * Each instance builds its own DaoMaster over the writable database of the shared helper
	 * instance.
	 */
	public SystemMessageService() {
		SQLiteDatabase db = SysMsgDatabaseHelper.getInstance()
		.getWritableDatabase();
		DaoMaster master = new DaoMaster(db);
		dao = master.a(d_2.None).getSystemMessageDao();
	}
	
	/**
	 * 0 is always in the list, and it is also the schema default for uid. The logged-in user's uid
	 * is added only when a session exists.
	 */
	private List<Integer> getCurrentUids() {
		List<Integer> uids = new ArrayList<Integer>();
		uids.add(0);
		if(UserSession2.getInstance().isLoggedIn()) {
			uids.add(UserSession2.getInstance().getUserInfo().getUid());
		}
		return uids;
	}
	
	/**
	 * Same filter as loadAllForUsers, with Time added as an ordering property.
	 */
	public List<SystemMessage> loadAllSorted() {
		h<SystemMessage> qb = dao.e();
        qb.a(SystemMessageDao.Properties.Uid.a(getCurrentUids()));
        qb.b(SystemMessageDao.Properties.Time);
		return qb.d();
	}
	
	public void deleteById(int id) {
		dao.d(id);
	}
	
	public void save(SystemMessage sysMessage) {
		dao.c(sysMessage);
	}
	
	public SystemMessage loadById(int id) {
		h<SystemMessage> qb = dao.e();
		qb.a(SystemMessageDao.Properties.Id.a(id));
		return qb.e();
	}
	
	public List<SystemMessage> loadAllForUsers() {
		h<SystemMessage> qb = dao.e();
		qb.a(SystemMessageDao.Properties.Uid.a(getCurrentUids()));
		return qb.d();
	}
	
	public int countUnread() {
		h<SystemMessage> qb = dao.e();
		qb.a(SystemMessageDao.Properties.Read.a(false), new j[]{SystemMessageDao.Properties.Uid.a(getCurrentUids())});
		return (int)qb.c().b();
	}
	
	/**
	 * Only rows that pass the same unread and uid filter used by countUnread are loaded. The flag
	 * changes on those objects before the list goes to dao.b.
	 */
	public void markAllRead() {
		h<SystemMessage> qb = dao.e();
		qb.a(SystemMessageDao.Properties.Read.a(false), new j[]{SystemMessageDao.Properties.Uid.a(getCurrentUids())});
		List<SystemMessage> systemMessages = qb.d();
		for(SystemMessage systemMessage : systemMessages) {
			systemMessage.setRead(true);
		}
		dao.b(systemMessages);
	}
	
	/**
	 * Deletes exactly the rows loadAllForUsers returns for the current uid list.
	 */
	public void deleteAllForUsers() {
		dao.a(loadAllForUsers());
	}
}
