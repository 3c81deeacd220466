/*
 * Single shared SQLite helper for the reading-history table, at schema version 4. init must run
 * before getInstance, which returns null until then. onCreate runs the CREATE statement built in
 * the constructor. onUpgrade rebuilds the table: it renames the old table to temp_t1, recreates
 * the table, copies the columns the old version had, and drops temp_t1. For old versions 1 and 2,
 * it then fills readmode, upflag and lastupcid for each mid from SettingsPrefs and UserSettings,
 * and removes the read-mode entries from SettingsPrefs.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HistoryDatabase extends SQLiteOpenHelper {
	private static HistoryDatabase instance = null;
	private Context context = null;
	
	private String createSql = "";
	/**
	 * Static, and assigned in the constructor; onUpgrade builds all its SQL from it.
	 */
	private static String tableName;

	class HistoryItem {
		public int mangaId = 0;
		public int readMode = 0;
		public int lastUpChapterId = 0;
		public boolean upFlag = false;

		public HistoryItem(int mangaId) {
			this.mangaId = mangaId;
		}
	}
	
	private HistoryDatabase(Context context) {
		super(context, "history.db", null, 4);
		this.context = context;

		tableName = "tbl_manga_history";
		this.createSql = "CREATE TABLE IF NOT EXISTS tbl_manga_history" + " ("
				+ "mid INTEGER NOT NULL PRIMARY KEY" + ", "
				+ "mname VARCHAR(32)  NOT NULL" + ", "
				+ "cid INTEGER  NOT NULL" + ", "
				+ "cname VARCHAR(32)  NOT NULL" + ", "
				+ "clipid INTEGER  DEFAULT '0' NOT NULL" + "," + "logoUrl VARCHAR(256) NOT NULL" + ","
				+ "cate INTEGER  DEFAULT '0' NOT NULL" + ", "
				+ "readmode INTEGER  DEFAULT '0' NOT NULL" + ", "
				+ "readtime TIMESTAMP NOT NULL DEFAULT(datetime('now', 'localtime'))"
				+ ", " + "sorttime TIMESTAMP NOT NULL DEFAULT(datetime('now', 'localtime'))"
				+ ", " + "lastuptime TIMESTAMP NOT NULL DEFAULT(datetime('now', 'localtime'))"
				+ ", " + "lastupcid INTEGER  DEFAULT '0' NOT NULL"
				+ "," + "upflag INTEGER  DEFAULT '0' NOT NULL" 
				+ "," + "type INTEGER DEFAULT '0' NOT NULL" + ")";
	}
	
	public static HistoryDatabase getInstance() {
		return instance;
	}
	
	public static void init(Context context) {
		instance = new HistoryDatabase(context.getApplicationContext());
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		try {
			database.execSQL(createSql);
		} catch (SQLException e) {
		}
	}

	@Override
	public void onOpen(SQLiteDatabase database) {
		super.onOpen(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		if (oldVersion != newVersion) {
			String alterSql = "ALTER TABLE " + tableName + " RENAME TO temp_t1";
			String dropSql = "DROP TABLE " + "temp_t1";

			try {
				database.execSQL(alterSql);
				database.execSQL(createSql);

				// Version 3 already had every column except type, which takes its default of 0.
				if (oldVersion == 3) {
					String insertSql = "insert into " + tableName + " ( mid, mname, cid, cname, clipid, logoUrl, cate, readtime "
									+ ", readmode "
									+ ", sorttime "
									+ ", lastuptime "
									+ ", lastupcid "
									+ ", upflag"
									+ " ) select mid, mname, cid, cname, clipid, logoUrl, cate, readtime "
									+ ", readmode "
									+ ", sorttime "
									+ ", lastuptime "
									+ ", lastupcid "
									+ ", upflag"
									+ " from temp_t1";
					database.execSQL(insertSql);
				} else if (oldVersion == 2) {
					// Version 2 stored the read time as lasttime. readmode, sorttime, lastuptime,
					// lastupcid, upflag and type take their defaults.
					String insertSql = "insert into " + tableName + " ( mid, mname, cid, cname, clipid, logoUrl, cate, readtime ) select mid, mname, cid, cname, clipid, logoUrl, cate, lasttime from temp_t1";
					database.execSQL(insertSql);
				} else if (oldVersion == 1) {
					String insertSql = "insert into " + tableName + " ( mid, mname, cid, cname, clipid, logoUrl, readtime ) select mid, mname, cid, cname, clipid, logoUrl, lasttime from temp_t1";

					// Version 1 had no cate column. After the copy, rows with a non-empty cname
					// get 1 << 16 | 1 = 65537, and rows with an empty cname get 65536.
					String upCate1Sql = "UPDATE " + tableName + " SET cate = "
							+ " (1 << 16 | 1) "
							+ " WHERE cname !='' ";
					String upCate0Sql = "UPDATE " + tableName + " SET cate = "
							+ " (1 << 16 | 0) "
							+ " WHERE cname ='' ";
					database.execSQL(insertSql);
					database.execSQL(upCate1Sql);
					database.execSQL(upCate0Sql);
				}
				database.execSQL(dropSql);

				if (oldVersion <= 2) {
					// With a null projection the columns come back in table order, so column 0 is
					// mid, the first column in createSql.
					Cursor cursor = database.query(tableName, null, null, null, null, null, null);
					HistoryItem[] items = null;
					if (cursor != null) {
						items = new HistoryItem[cursor.getCount()];
						// The helper's context is set on UserSettings before the isFlagSet and
						// getStoredInt lookups below.
						UserSettings.getInstance().setContext(context);
						cursor.moveToFirst();
						for (int i = 0; !cursor.isAfterLast(); cursor.moveToNext(), ++i) {
							items[i] = new HistoryItem(cursor.getInt(0));
							items[i].readMode = SettingsPrefs.getInstance().getReadMode(context, items[i].mangaId);
							items[i].upFlag = UserSettings.getInstance().isFlagSet(items[i].mangaId);
							items[i].lastUpChapterId = UserSettings.getInstance().getStoredInt(items[i].mangaId);
						}
						cursor.close();
					}

					if (items != null) {
						int i = 0;
						int[] mangaIds = new int[items.length];
						// All row updates run in one transaction. The SettingsPrefs entries for
						// every collected id are removed before the transaction is marked
						// successful.
						database.beginTransaction();
						for (HistoryItem item : items) {
							mangaIds[i++] = item.mangaId;
							// Besides the migrated values, lastuptime is set to '0' for every row.
							String updateSql = "UPDATE " + tableName + " SET "
												+ "readmode" + " = " + item.readMode + ", "
												+ "lastupcid" + " = " + item.lastUpChapterId + ", "
												+ "upflag" + " = " + (item.upFlag ? "1" : "0") + ", "
												+ "lastuptime" + " = " + "'" + "0" + "' "
												+ " WHERE " + "mid" + " = " + item.mangaId;
							database.execSQL(updateSql);
						}
						SettingsPrefs.getInstance().removeReadModeExtras(context, mangaIds);
						SettingsPrefs.getInstance().removeReadModes(context, mangaIds);
						database.setTransactionSuccessful();
						database.endTransaction();
					}
				}
			} catch (SQLException e) {
				// Rethrown so that a failed upgrade leaves onUpgrade with the error, unlike
				// onCreate, which discards its SQLException.
				throw e;
			}
		}
	}
}
