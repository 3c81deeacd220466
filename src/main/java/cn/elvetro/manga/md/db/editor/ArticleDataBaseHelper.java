/*
 * Holds the single SQLiteOpenHelper for article_editor.db, built by init and read through
 * getInstance, which returns null until init has run. The first open creates the article and
 * picture tables, and raising VERSION drops both and recreates them empty.
 */
package cn.elvetro.manga.md.db.editor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app-wide database of this package's tables, opened once by the application.
 */
public class ArticleDataBaseHelper extends SQLiteOpenHelper {
	private static final int VERSION = 1;
	private static ArticleDataBaseHelper instance;

	private ArticleDataBaseHelper(Context context) {
		super(context, "article_editor.db", null, VERSION);
	}

	public static synchronized void init(Context context) {
		if (instance == null) {
			// Keeps the application context, so the static instance never holds on to an Activity.
			instance = new ArticleDataBaseHelper(context.getApplicationContext());
		}
	}

	public static ArticleDataBaseHelper getInstance() {
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		ArticleDao.createTable(db, true);
		ArticlePicDao.createTable(db, true);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		ArticleDao.dropTable(db, true);
		ArticlePicDao.dropTable(db, true);
		onCreate(db);
	}
}
