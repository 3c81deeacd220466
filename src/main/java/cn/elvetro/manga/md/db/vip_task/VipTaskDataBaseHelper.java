/*
 * Holds the single SQLiteOpenHelper for vip_task.db, built by init and read through getInstance,
 * which returns null until init has run; RegisterTaskService needs it in its constructor. Raising
 * VERSION drops the task table and recreates it empty.
 */
package cn.elvetro.manga.md.db.vip_task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app-wide database of this package's tables, opened once by the application.
 */
public class VipTaskDataBaseHelper extends SQLiteOpenHelper {
	private static final int VERSION = 1;
	private static VipTaskDataBaseHelper instance;

	private VipTaskDataBaseHelper(Context context) {
		super(context, "vip_task.db", null, VERSION);
	}

	public static synchronized void init(Context context) {
		// Application context, so the static instance holds no Activity.
		if (instance == null) {
			instance = new VipTaskDataBaseHelper(context.getApplicationContext());
		}
	}

	public static VipTaskDataBaseHelper getInstance() {
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		RegisterTaskDao.createTable(db, true);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		RegisterTaskDao.dropTable(db, true);
		onCreate(db);
	}
}
