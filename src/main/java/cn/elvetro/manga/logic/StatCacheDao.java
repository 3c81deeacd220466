/*
 * Reads and writes report records in tbl_stat_cache, in the database opened by StatCacheHelper,
 * which must be initialised before an instance is built. insert maps a record onto the page,
 * content and type columns, and loadAll turns every row back into a ReportRecord. Deletions go row
 * by row by id.
 */
package cn.elvetro.manga.logic;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;

public class StatCacheDao {

    private SQLiteDatabase database;

    public StatCacheDao() {
        database = StatCacheHelper.getInstance().getWritableDatabase();
    }

    /**
     * Requires at least rows rows and exactly cols columns; loadAll asks for five to match the
     * table schema.
     */
    private boolean isValidCursor(Cursor cursor, int rows, int cols) {
        return cursor != null && cursor.getCount() >= rows && cursor.getColumnCount() == cols;
    }

    public int count() {
        int count = 0;
        Cursor cursor = database.rawQuery("select count(*) as num from tbl_stat_cache", null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex("num");
        if (columnIndex != -1) {
            count = cursor.getInt(columnIndex);
        } else {
            // A result of -1 means the count column was absent, which is distinct from an empty
            // table's 0.
            count = -1;
        }
        cursor.close();
        return count;
    }

    public void deleteRecords(List<ReportRecord> records) {
        for (ReportRecord r : records) {
            deleteById(r.logId);
        }
    }

    public boolean deleteById(int id) {
        return database.delete("tbl_stat_cache", "id=" + id, null) != 0;
    }

    public boolean insert(ReportRecord record) {
        boolean ok = false;
        if (database != null) {
            ContentValues values = new ContentValues();
            values.put("page", record.action);
            values.put("content", record.params);
            values.put("type", record.level);
            // The id and addtime columns take their defaults. SQLite insert returns -1 on failure,
            // which becomes false here.
            ok = database.insert("tbl_stat_cache", null, values) != -1;
        }
        return ok;
    }

    public List<ReportRecord> loadAll() {
        List<ReportRecord> list = new LinkedList<ReportRecord>();
        Cursor c = database.query("tbl_stat_cache", null, null, null, null, null, null);
        if (!isValidCursor(c, 1, 5)) {
        } else {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Values are read by position in table order: id, page, content, type, addtime.
                ReportRecord record = new ReportRecord(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3), c.getString(4));
                list.add(record);
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }
        return list;
    }
}
