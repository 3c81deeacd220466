/*
 * Opens syncinfo.db at schema version 1 and creates the sync table when the file is first made.
 * The table name is kept in a static field, so the latest constructor call sets the name onCreate
 * uses for every instance.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SyncDbHelper extends SQLiteOpenHelper {

	private static String tableName = null;

	public SyncDbHelper(Context context, String tableName) {
		super(context, "syncinfo.db", null, 1);
		SyncDbHelper.tableName = tableName;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SyncDao reads columns by index in this order. updatetime defaults to local time.
		String initsql = "create table if not exists "
				+ tableName
				+ " ( id integer PRIMARY KEY autoincrement, uid integer not null, mid integer not null,"
				+ " cid integer not null, picidx integer not null default(0), action integer not null,"
				+ " updatetime timestamp not null default(datetime('now', 'localtime')))";

		try {
			db.execSQL(initsql);
		} catch (SQLException e) {
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
