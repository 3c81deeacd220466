/*
 * Stores reading positions for manga names in a SQLite table: chapter name, picture id and
 * last-read time. open must succeed before any query, insert or update, because those calls use
 * the database handle it sets; close releases the helper. insert starts a name at picture 0 with
 * the default timestamp, and update overwrites chapter, picture and time on the rows with that
 * name. Lookups read the first matching row by column position, so they depend on the four-column
 * layout LocalDbHelper creates.
 */
package cn.elvetro.manga.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MangaRecordDb {
    protected String tableName = null;
    private LocalDbHelper dbHelper = null;
    private SQLiteDatabase database = null; 
    /**
     * Writes lrtime in the same year-month-day hour:minute:second shape as the column default, so
     * "lrtime desc" sorts newer entries first.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	public class MangaRecord {
		public String mangaName = ""; 
		public String chapterName = "";
		public int picId = 0; 
		public String readTime = "";
	}

    /**
     * The name selects the table; every table name shares the same local.db file.
     */
    public MangaRecordDb(String name) {
    	tableName = name;
    }

    /** The reading records of the local manga folders. */
    public MangaRecordDb() {
    	this("local_manga");
    }

    public MangaRecord findByName(String mangaName) {
    	MangaRecord result = null;
    	
        // Matches the exact name. If several rows share that name, the first row the cursor
        // returns is used.
        Cursor cursor = database.query(tableName,					//table
							                     null,					//all columns
							                     "mname = ? ",			//where clause
							                     new String[] {mangaName}, 	//value for 'where ?'
							                     null,					//no group
							                     null, 					//no having
							                     null);
        
        // Requires at least one row and exactly four columns; otherwise the method returns null.
        if (isCursorValid(cursor, 1, 4)) {
        	result = new MangaRecord();
        	
            cursor.moveToFirst();
            result.mangaName = cursor.getString(0);
            result.chapterName = cursor.getString(1);
            result.picId = cursor.getInt(2);
            result.readTime = cursor.getString(3);
        }
        if (cursor != null) {
            cursor.close();
        }
        
        return result;
    }
    
    public void close() {
    	if (dbHelper!=null) {
    		dbHelper.close();
    		dbHelper = null;
    	}
    }

    public boolean open(Context c) {    	
    	// getWritableDatabase runs onCreate or onUpgrade when needed. A SQLException leaves
    	// database null, and open then returns false.
    	dbHelper = new LocalDbHelper(c, tableName);
    	if (dbHelper != null) {
            try {
            	database = dbHelper.getWritableDatabase();
            } catch (SQLException e) {
            	database = null;
            }
    	}
    	
    	return (dbHelper != null) && (database != null);
    }
    
	protected boolean isCursorValid(Cursor cursor, int minCount, int columnCount) {
		return (cursor != null) && (cursor.getCount() >= minCount) && (cursor.getColumnCount() == columnCount);
	}

    public boolean insert(String mName, String cName) {
    	ContentValues values = new ContentValues();
    	
    	values.put("mname", mName);
    	values.put("cname", cName);
    	values.put("picid", 0);
        // SQLite reports failure as -1. No check is made for an existing row with the same name,
        // so two inserts of one name store two rows.
        long inserted = database.insert(tableName, null, values);
        
        return inserted != -1;
    }
    
    public boolean update(String mName, String cName, int sid) {
    	ContentValues values = new ContentValues();
     
    	values.put("cname", cName);
    	values.put("picid", sid);
    	values.put("lrtime", dateFormat.format(new Date()));
    	    	
        try {
        	// The number of rows changed is not examined, so updating a name with no row changes
        	// nothing and still returns true.
        	database.update(tableName, values, "mname = ? ", new String[] {mName});
        } catch (SQLException e) {
        	return false;
        }
        
        return true;
    }

    /**
     * 查询名称以指定前缀开头的最新记录
     * @param mangaPrefix 名称前缀
     */
    public MangaRecord findLatestByPrefix(String mangaPrefix) {
    	MangaRecord result = null;
    	
    	// Appends the LIKE wildcard: prefix "One" becomes "One%". Any % or _ inside the prefix
    	// also acts as a wildcard, and SQLite's LIKE ignores ASCII case.
    	String prefix = String.format("%s%%", mangaPrefix);    	
        // Orders by lrtime newest first and limits the result to one row, so only the most
        // recently read matching record comes back.
        Cursor cursor = database.query(tableName,	//table
							                     null,	//all columns
							                     "mname like ?",	//where clause
							                     new String[] {prefix},
							                     null,	//no group
							                     null, 	//no having
							                     "lrtime desc",
							                     "1");
        
        if (isCursorValid(cursor, 1, 4)) {
        	result = new MangaRecord();
        	
            cursor.moveToFirst();
            result.mangaName = cursor.getString(0);
            result.chapterName = cursor.getString(1);
            result.picId = cursor.getInt(2);
            result.readTime = cursor.getString(3);
        }
        if (cursor != null) {
            cursor.close();
        }
        
        return result;
    }
}
