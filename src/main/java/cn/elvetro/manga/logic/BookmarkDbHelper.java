/*
 * Opens bookmark.db at schema version 1 and creates the bookmark table when the database is first
 * created. The table name comes from the latest constructor call, held in a static field that
 * onCreate reads.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookmarkDbHelper extends SQLiteOpenHelper {

	private static String tableName;

	public BookmarkDbHelper(Context context, String table) {
		super(context, "bookmark.db", null, 1);
		tableName = table;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Page defaults to 0, and the composite primary key rejects a second row with the same
		// four ids. "if not exists" lets the statement run again without error.
		String sqlCreate = "create table if not exists "
				+ tableName
				+ " ( mid integer not null, cid integer not null, pid integer not null default(0), cindex integer not null, mname varchar(32), cname varchar(256), primary key(mid,cid,pid,cindex))";

		try {
			db.execSQL(sqlCreate);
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
