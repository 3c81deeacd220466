/*
 * Owns the SQLite file holding tbl_download_info at schema version 3, as one process-wide instance
 * that init must create before getInstance returns anything but null. onCreate builds the full
 * table and onUpgrade adds columns to older layouts, both dropping SQL errors.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadInfoDbHelper extends SQLiteOpenHelper {
	private static DownloadInfoDbHelper instance = null;

	public static DownloadInfoDbHelper getInstance() {
		return instance;
	}

	private static String tableName = "tbl_download_info";

	public static void init(Context context) {
		// The application context is kept so the helper does not hold on to the caller, such as an
		// Activity.
		instance = new DownloadInfoDbHelper(context.getApplicationContext());
	}

	private DownloadInfoDbHelper(Context context) {
		super(context, "downloadinfo.db", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order here fixes the positions DownloadInfo reads, mid at 0 through restype at
		// 11; addtime defaults to local time at insert, and (mid, cid) is the primary key.
		String sql = "create table if not exists " + tableName
				+ " ("
				+ " mid integer not null,"
				+ " cid integer not null,"
				+ " pos integer not null default(0),"
				+ " total integer not null,"
				+ " mname varchar(32 ),"
				+ " cname varchar(256),"
				+ " status integer not null,"
				+ " addtime timestamp not null default(datetime('now', 'localtime')),"
				+ " cate integer not null default(0),"
				+ " relapath varchar(260),"
				+ " packcrc integer not null default(0),"
				+ " restype integer not null default(0),"
				+ " primary key(mid,cid)" +
				")";
		try {
			db.execSQL(sql);
		} catch (SQLException e) {

		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// 当前的版本号是3，需要从版本1和版本2升级
		if (newVersion == 3) {
			System.out.println("newVersion = 3");
			if (oldVersion == 1) {
				System.out.println("oldVersion = 1");
				String category = "ALTER TABLE " + tableName +
						" ADD COLUMN cate INTEGER "
						+ " DEFAULT '0' NOT NULL ";
				String relaPath = "ALTER TABLE " + tableName +
						" ADD COLUMN relapath varchar(260)";
				String packCrc = "ALTER TABLE " + tableName +
						" ADD COLUMN packcrc "
						+ " INTEGER "
						+ " DEFAULT '0' NOT NULL ";
				String resType = "ALTER TABLE " + tableName +
						" ADD COLUMN restype INTEGER "
						+ " DEFAULT '0' NOT NULL ";
				// The four statements share one try, so once one fails the later ones do not run,
				// and the error is dropped.
				try {
					db.execSQL(category);
					db.execSQL(relaPath);
					db.execSQL(packCrc);
					db.execSQL(resType);
				} catch (SQLException e) {

				}
			}
			if (oldVersion == 2) {
				System.out.println("oldVersion = 2");
				String resType = "ALTER TABLE " + tableName +
						" ADD COLUMN restype INTEGER "
						+ " DEFAULT '0' NOT NULL ";
				try {
					db.execSQL(resType);
				} catch (SQLException e) {

				}
			}
		}

	}

}
