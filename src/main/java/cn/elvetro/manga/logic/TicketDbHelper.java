/*
 * Creates and migrates the local ticket.db file at schema version 3, holding a comic_show table
 * keyed by id and a ticket table keyed by (id, cs_id).
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class TicketDbHelper extends SQLiteOpenHelper {
	private String createComicShowTableSql = 
		"CREATE TABLE IF NOT EXISTS comic_show ( " + 
		"id INTEGER NOT NULL PRIMARY KEY, " + 
		"name VARCHAR(64) " + " NOT NULL, " + 
		"logo VARCHAR(256) NOT NULL, " +
		"start_time TIMESTAMP NOT NULL, " +
		"end_time TIMESTAMP NOT NULL, " +		
		"update_status INTEGER NOT NULL, " +		
		"address VACHAR(128) NOT NULL, " +
		"subway VACHAR(128) NOT NULL, " +
		"bus VACHAR(128) NOT NULL," +
		"poster_back VACHAR(256) NOT NULL, " +
		"poster_fore VACHAR(256) NOT NULL )";

	/**
	 * The column order here fixes the cursor indexes TicketDatabase reads; buy_time takes the
	 * local time only when an insert leaves it out.
	 */
	private String createTicketTableSql = 
		"CREATE TABLE IF NOT EXISTS ticket ( " +
		"id INTEGER NOT NULL," +
		"code VARCHAR(64) NOT NULL, " +
		"user_id INTEGER NOT NULL, " +
		"cs_id INTEGER NOT NULL, " +
		"order_id INTEGER NOT NULL, " +
		"buy_time TIMESTAMP NOT NULL DEFAULT(datetime('now', 'localtime')), " +
		"use_time TIMESTAMP NOT NULL, " +
		"pay_status INTEGER NOT NULL, " +
		"use_status INTEGER NOT NULL, " +	
		"start_time TIMESTAMP, " +
		"end_time TIMESTAMP, " +
		"extra VACHAR(128), " +
		"primary key (id , cs_id ))";
	
	public TicketDbHelper(Context context) {
		super(context, "ticket.db", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(createComicShowTableSql);
			db.execSQL(createTicketTableSql);
		} catch (SQLException e) {
			
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLitedb, int oldVersion, int newVersion) {
		if (oldVersion >= newVersion) {
			return;
		}
		
		try {
			String ticket_backup_table = "ticket" + "_temp";
			String SQL_RENAME_TABLE = "ALTER TABLE "+ "ticket" +" RENAME TO " + ticket_backup_table;
			
			String SQL_INFILATE_TABLE = "INSERT INTO "+ "ticket" + 
					" ( id , code , user_id , cs_id , order_id , buy_time , use_time , pay_status , " +
					"use_status )  SELECT id , code , user_id , cs_id , order_id , buy_time , use_time , pay_status , use_status FROM " + ticket_backup_table;
					

			String SQL_DROP_TABLE = "DROP TABLE " + ticket_backup_table;

			// If any step throws, setTransactionSuccessful is skipped and endTransaction rolls all
			// four back, leaving the old ticket table in place.
			sqLitedb.beginTransaction();
			sqLitedb.execSQL(SQL_RENAME_TABLE);
			sqLitedb.execSQL(createTicketTableSql);
			sqLitedb.execSQL(SQL_INFILATE_TABLE);
			sqLitedb.execSQL(SQL_DROP_TABLE);
			sqLitedb.setTransactionSuccessful();

		} catch (SQLiteException e) {

		} finally {
			sqLitedb.endTransaction();
		}
	}

}
