/*
 * Holds the single SQLiteOpenHelper for buka.db, built by init and read through getInstance, which
 * returns null until init has run, so init must come before any DAO is built over it. The first
 * open creates both tables, and any raise of VERSION drops and recreates them, so all stored rows
 * are lost.
 */
package cn.elvetro.manga.md.db.buka;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app-wide database of this package's tables, opened once by the application.
 */
public class BukaDatabaseHelper extends SQLiteOpenHelper {
	private static final int VERSION = 1;
	private static BukaDatabaseHelper instance;

	private BukaDatabaseHelper(Context context) {
		super(context, "buka.db", null, VERSION);
	}

	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new BukaDatabaseHelper(context.getApplicationContext());
		}
	}

	public static BukaDatabaseHelper getInstance() {
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		ArticleLikeDao.createTable(db, true);
		ArticleMessageDao.createTable(db, true);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		ArticleLikeDao.dropTable(db, true);
		ArticleMessageDao.dropTable(db, true);
		onCreate(db);
	}
}
