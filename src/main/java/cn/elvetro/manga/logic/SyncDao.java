/*
 * Reads and writes queued sync records in the tbl_sync table of the syncinfo.db database. open
 * must succeed before any other call, and close releases the helper afterwards; each caller makes
 * its own instance. Rows map to SyncRecord in table column order: id, uid, mid, cid, picidx,
 * action, updatetime. Where clauses are built only from int values.
 */
package cn.elvetro.manga.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SyncDao {
	private SQLiteDatabase database = null;

	private Context context = null;

	private SyncDbHelper helper = null;

	private boolean isValidCursor(Cursor cursor, int minCount, int colCount) {
		return cursor != null && cursor.getCount() >= minCount
				&& cursor.getColumnCount() == colCount;
	}

	/**
	 * Returns the first row for this manga and user, or null. The cursor is closed whenever one
	 * was returned.
	 */
	public SyncRecord findRecord(int mid, int uid) {
		SyncRecord record = null;
		String strQuery = "mid = " + mid + " and uid = " + uid;
		Cursor cursor = database.query("tbl_sync", null,
				strQuery, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			record = new SyncRecord(cursor.getInt(0), cursor.getInt(1),
					cursor.getInt(2), cursor.getInt(3), cursor.getInt(4),
					cursor.getInt(5), cursor.getString(6));
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return record;
	}

	public void close() {
		if (helper != null) {
			helper.close();
			helper = null;
		}
	}

	/**
	 * Stamps updatetime with the current local time in the same layout as the column default, and
	 * leaves action unchanged. Returns false only when execSQL throws SQLException.
	 */
	public boolean updateRecord(int uid, int mid, int cid, int picIdx) {
		boolean result = true;
		SimpleDateFormat df = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date now = new Date(System.currentTimeMillis());
		String sql = "UPDATE tbl_sync SET cid = " + cid + " , picidx = "
				+ picIdx + ", updatetime = '" + df.format(now)
				+ "' WHERE mid = " + mid + " and uid = " + uid;

		try {
			this.database.execSQL(sql);
		} catch (SQLException e) {
			result = false;
		}
		return result;
	}

	/**
	 * updatetime takes its column default, the local time of insertion. Returns false when no
	 * database is open or the insert fails.
	 */
	public boolean insertRecord(int uid, int mid, int cid, int picIdx, int action) {
		boolean result = false;

		if (this.database != null) {
			ContentValues values = new ContentValues();
			values.put("uid", uid);
			values.put("mid", mid);
			values.put("cid", cid);
			values.put("picidx", picIdx);
			values.put("action", action);

			long res = this.database.insert("tbl_sync", null, values);
			if (res != -1) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns false for a null context or when the writable database cannot be opened. The helper
	 * creates the table on first use.
	 */
	public boolean open(Context context) {
		boolean result = false;
		if (context != null) {
			this.context = context;

			helper = new SyncDbHelper(this.context, "tbl_sync");
			if (helper != null) {
				try {
					this.database = helper.getWritableDatabase();
					if (this.database != null) {
						result = true;
					}
				} catch (SQLException e) {
					this.database = null;
				}
			}
		}
		return result;
	}

	/**
	 * Deletes rows by id in batches of up to 50 ids joined with or; e.g. 120 ids run three
	 * deletes, of 50, 50 and 20. The result is true once any batch has deleted a row.
	 */
	public boolean deleteRecords(int[] recIds) {
		boolean del = false;

		if (recIds == null || recIds.length < 1 || database == null)
			return false;

		int i = 0;
		int rowDeleted;
		for (int j = 0; j <= (recIds.length - 1) / 50; j++) {
			String whereClause = "";
			for (int k = 0; k < 50; k++) {
				if (k > 0) {
					whereClause += " or ";
				}

				whereClause += "id = " + recIds[i];

				i++;
				if (i >= recIds.length) {
					break;
				}
			}

			rowDeleted = database.delete("tbl_sync", whereClause, null);
			if (rowDeleted != 0 || del) {
				del = true;
			} else {
				del = false;
			}
		}

		return del;
	}

	/**
	 * Returns all rows, oldest updatetime first, or null when the table is empty or the rows do
	 * not have exactly 7 columns.
	 */
	public SyncRecord[] loadAllRecords() {
		SyncRecord[] records = null;
		String query = null;

		Cursor cursor = database.query("tbl_sync", null, query, null, null, null,
				"updatetime asc");
		if (isValidCursor(cursor, 1, 7)) {
			records = new SyncRecord[cursor.getCount()];
			cursor.moveToFirst();
			int count = 0;
			while (!cursor.isAfterLast()) {
				records[count] = new SyncRecord(cursor.getInt(0),
						cursor.getInt(1), cursor.getInt(2),
						cursor.getInt(3), cursor.getInt(4),
						cursor.getInt(5), cursor.getString(6));
				cursor.moveToNext();
				count++;
			}
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}

		return records;
	}

	/**
	 * Call begin, mark and finish in that order. endTransaction commits only when the transaction
	 * was marked successful; otherwise it rolls back.
	 */
	public void beginTransaction() {
		if (database != null) {
			database.beginTransaction();
		}
	}

	public void markTransactionSuccessful() {
		if (database != null) {
			database.setTransactionSuccessful();
		}
	}

	public void finishTransaction() {
		if (database != null) {
			database.endTransaction();
		}
	}
}
