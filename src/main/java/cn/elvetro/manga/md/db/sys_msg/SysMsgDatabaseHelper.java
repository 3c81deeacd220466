/*
 * Holds the single SQLiteOpenHelper for sys_msg.db, built by init and read through getInstance,
 * which returns null until init has run. The first open creates the system message table, and
 * raising VERSION drops it and recreates it empty.
 */
package cn.elvetro.manga.md.db.sys_msg;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app-wide database of this package's tables, opened once by the application.
 */
public class SysMsgDatabaseHelper extends SQLiteOpenHelper {
	private static final int VERSION = 1;
	private static SysMsgDatabaseHelper instance;

	private SysMsgDatabaseHelper(Context context) {
		super(context, "sys_msg.db", null, VERSION);
	}

	public static synchronized void init(Context context) {
		if (instance == null) {
			// Application context, so the static instance holds no Activity.
			instance = new SysMsgDatabaseHelper(context.getApplicationContext());
		}
	}

	public static SysMsgDatabaseHelper getInstance() {
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		SystemMessageDao.createTable(db, true);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		SystemMessageDao.dropTable(db, true);
		onCreate(db);
	}
}
