/*
 * Process-wide SQLiteOpenHelper for statcache.db at version 1 that creates the stat cache table;
 * init must be called before getInstance returns anything but null.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StatCacheHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "statcache.db";
    private static final int DB_VERSION = 1;

    private static StatCacheHelper instance;

    private StatCacheHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static StatCacheHelper getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // The helper keeps the application context, so it can outlive whichever component called
        // init.
        instance = new StatCacheHelper(context.getApplicationContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // addtime defaults to the local date and time of the insert in YYYY-MM-DD HH:MM:SS
            // form; an SQLException here is swallowed, which leaves no table.
            db.execSQL("create table if not exists tbl_stat_cache ("
                    + " id integer not null primary key autoincrement,"
                    + " page varchar(32 ) not null, content varchar(2048), type integer not null default(0),"
                    + " addtime timestamp not null default(datetime('now', 'localtime')))");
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
