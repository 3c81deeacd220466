/*
 * Opens the version-2 "local.db" database and creates or migrates one reading-record table whose
 * name the caller passes in. The table holds manga name, chapter name, picture id and a last-read
 * timestamp that defaults to the local time of insertion.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class LocalDbHelper extends SQLiteOpenHelper {
	private String tableName = "";
	public String createSql = "";

	public LocalDbHelper(Context context, String tableName) {
		super(context, "local.db", null, 2);

		this.tableName = tableName;
		this.createSql = "CREATE TABLE IF NOT EXISTS " + this.tableName
				+ " (mname VARCHAR(256)  NOT NULL, cname VARCHAR(256)  NOT NULL, picid INTEGER  DEFAULT '0' NOT NULL, lrtime TIMESTAMP NOT NULL DEFAULT(datetime('now', 'localtime')) )";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(createSql);
		} catch (SQLException e) {
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the step from version 1 to 2 is handled. The old table is renamed to name_temp and
		// recreated with the current schema. Its three old columns are copied back, so every row
		// gets the default lrtime, and the temp table is dropped. All four statements run in one
		// transaction, so a failure rolls back and rethrows.
		if (newVersion > oldVersion && oldVersion == 1 && newVersion == 2) {
			String newTableName = this.tableName + "_temp";
			String sql_rename_table = "ALTER TABLE " + tableName
					+ " RENAME TO " + newTableName;
			String sql_copy_data = "INSERT INTO "
					+ tableName
					+ " ( mname , cname , picid )  SELECT mname , cname , picid FROM "
					+ newTableName;
			String sql_drop_table = "DROP TABLE " + newTableName;

			db.beginTransaction();
			try {
				db.execSQL(sql_rename_table);
				db.execSQL(createSql);
				db.execSQL(sql_copy_data);
				db.execSQL(sql_drop_table);

				db.setTransactionSuccessful();
			} catch (SQLiteException e) {
				throw e;
			} finally {
				db.endTransaction();
			}
		}
	}
}
