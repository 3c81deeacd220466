/*
 * Reads and writes the tbl_download_info table, which tracks per-chapter download progress keyed
 * by manga id and chapter id. Queries turn each cursor row into a DownloadInfo by fixed column
 * position and return null, not an empty array, when no rows match; updates and deletes report
 * whether any row changed. Most methods are synchronized on the one instance, so those calls run
 * one at a time. The writable database is opened when the class initializes its static instance,
 * which needs DownloadInfoDbHelper.init to have run first.
 */
package cn.elvetro.manga.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DownloadInfoDao {
	/**
	 * One row read by position, relying on the column order created in
	 * DownloadInfoDbHelper.onCreate; indices 7 (addtime) and 10 (packcrc) are skipped, so those
	 * values are not carried.
	 */
	public class DownloadInfo {
		public int mangaId;
		public int chapterId;
		public int position;
		public int total;
		public String mangaName;
		public String chapterName;
		public int status;
		public int category;
		public String relaPath = "";
		// 扩展信息：资源类别
		public int resType;

		/**
		 * The cursor must already sit on a row; the constructor reads it but does not move it.
		 */
		public DownloadInfo(Cursor cur) {
			mangaId = cur.getInt(0);
			chapterId = cur.getInt(1);
			position = cur.getInt(2);
			total = cur.getInt(3);
			mangaName = cur.getString(4);
			chapterName = cur.getString(5);
			status = cur.getInt(6);
			category = cur.getInt(8);
			relaPath = cur.getString(9);
			resType = cur.getInt(11);
		}
	}

	private SQLiteDatabase database = null;
	private static DownloadInfoDao instance = new DownloadInfoDao();

	private DownloadInfoDao() {
		database = DownloadInfoDbHelper.getInstance().getWritableDatabase();
	}

	public static DownloadInfoDao getInstance() {
		return instance;
	}

	public synchronized boolean ensureReady(Context context) {
		return true;
	}

	public synchronized void flush() {
	}

	/**
	 * Accepts a cursor only if it is non-null, has at least expectedCount rows and exactly
	 * expectedColumnCount columns; every caller passes 1 and 12, so an empty result or a table
	 * with another column count makes the query methods return null.
	 */
	protected boolean isValidCursor(Cursor cur, int expectedCount,
			int expectedColumnCount) {
		boolean valid = true;
		if (cur == null || cur.getCount() < expectedCount
				|| cur.getColumnCount() != expectedColumnCount) {
			valid = false;
		}

		return valid;
	}

	public DownloadInfo[] queryAllByAddTime() {
		return queryItems("addtime desc");
	}

	public DownloadInfo[] queryAll() {
		return queryItems("");
	}

	public synchronized DownloadInfo[] queryItems(String sortOrder) {
		DownloadInfo result[] = null;
		// An empty or null order falls back to sorting by the upper 16 bits of cid, then by the
		// full cid, the same chapter order queryByMid uses.
		if (sortOrder == null || sortOrder.equals(""))
			sortOrder = "cid >> 16 ASC, cid ASC";
		// Null columns select every column, which lets DownloadInfo read up to index 11.
		Cursor cur = database.query("tbl_download_info", null, null,
				null, null, null, sortOrder);
		if (isValidCursor(cur, 1, 12)) {
			result = new DownloadInfo[cur.getCount()];
			int n = 0;
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				result[n] = new DownloadInfo(cur);
				cur.moveToNext();
				n++;
			}
		}
		if (cur != null) {
			cur.close();
		}

		return result;
	}

	public synchronized DownloadInfo[] queryByStatus(int status) {
		DownloadInfo result[] = null;
		String sortOrder = "addtime asc";
		Cursor cur = database.query("tbl_download_info", null,
				"status=" + status, null, null, null, sortOrder);
		if (isValidCursor(cur, 1, 12)) {
			result = new DownloadInfo[cur.getCount()];
			int n = 0;
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				result[n] = new DownloadInfo(cur);
				cur.moveToNext();
				n++;
			}
		}
		if (cur != null) {
			cur.close();
		}
		return result;
	}

	public synchronized DownloadInfo[] queryByMidStatus(int mangaId, int status) {
		DownloadInfo result[] = null;
		String sortOrder = "addtime asc";
		Cursor cur = database.query("tbl_download_info", null, "mid="
				+ mangaId + " and status=" + status, null, null, null,
				sortOrder);
		if (isValidCursor(cur, 1, 12)) {
			result = new DownloadInfo[cur.getCount()];
			int n = 0;
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				result[n] = new DownloadInfo(cur);
				cur.moveToNext();
				n++;
			}
		}
		if (cur != null) {
			cur.close();
		}
		return result;
	}

	public synchronized DownloadInfo[] queryByMid(int mangaId) {
		DownloadInfo result[] = null;
		// Rows with status 3 sort last: status 3 gives min(abs(0),1)=0, while status 1 gives
		// abs(-2)=2, capped to 1, and descending order puts key 1 first; each group then follows
		// chapter order.
		String expr = String.format("min(abs(%s-3), 1) desc, ", "status");
		expr += "cid >> 16 ASC, cid ASC";
		Cursor cur = database.query("tbl_download_info", null,
				"mid=" + mangaId, null, null, null, expr);
		if (isValidCursor(cur, 1, 12)) {
			result = new DownloadInfo[cur.getCount()];
			int n = 0;
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				result[n] = new DownloadInfo(cur);
				cur.moveToNext();
				n++;
			}
		}
		if (cur != null) {
			cur.close();
		}
		return result;
	}

	public synchronized DownloadInfo queryItem(int mangaId, int chapterId) {
		DownloadInfo result = null;
		Cursor cur = database.query("tbl_download_info", null,
				"mid=" + mangaId + " and cid=" + chapterId, null, null, null,
				null);
		if (isValidCursor(cur, 1, 12)) {
			// Only the first row is read; mid and cid form the primary key, so at most one row
			// matches.
			cur.moveToFirst();
			result = new DownloadInfo(cur);
		}
		if (cur != null) {
			cur.close();
		}
		return result;
	}

	public synchronized boolean insertItem(int mangaId, int chapterId,
			int total, int startPos, int status, String mangaName,
			String chapterName, int category, String relaPath,
			int resType) {
		boolean succ = true;

		ContentValues values = new ContentValues();
		values.put("mid", mangaId);
		values.put("cid", chapterId);
		values.put("pos", startPos);
		values.put("total", total);
		values.put("status", status);
		values.put("cate", category);
		values.put("restype", resType);
		// Null names and path are left out of the values so those columns stay NULL; pos, total,
		// status, cate and restype are always written.
		if (relaPath != null) {
			values.put("relapath", relaPath);
		}
		if (mangaName != null) {
			values.put("mname", mangaName);
		}
		if (chapterName != null) {
			values.put("cname", chapterName);
		}

		long insertResult = database
				.insert("tbl_download_info", null, values);
		// Inserting a (mid, cid) pair that already exists breaks the primary key, insert returns
		// -1 and the method reports false.
		if (insertResult == -1)
			succ = false;

		return succ;
	}

	public synchronized boolean updateRelaPath(int mangaId, int chapterId,
			String relaPath) {
		boolean succ = false;
		// A null path changes nothing and returns false without touching the database.
		if (relaPath != null) {
			ContentValues values = new ContentValues();
			values.put("relapath", relaPath);

			if (database.update("tbl_download_info", values,
					"mid=" + mangaId + " and cid=" + chapterId, null) != 0)
				succ = true;
		}
		return succ;
	}

	public synchronized boolean updateStatus(int mangaId, int chapterId,
			int status) {
		boolean succ = false;
		ContentValues values = new ContentValues();
		values.put("status", status);

		// Returns true only if a row with that mid and cid existed; a missing row gives false and
		// is not inserted.
		if (database.update("tbl_download_info", values, "mid="
				+ mangaId + " and cid=" + chapterId, null) != 0)
			succ = true;

		return succ;
	}

	public synchronized boolean updateProgress(int mangaId, int chapterId,
			long finishSize, long totalSize, int category, String relaPath) {
		boolean succ = false;
		ContentValues values = new ContentValues();
		// The long sizes are stored as given, while insertItem takes int total and start position.
		values.put("pos", finishSize);
		values.put("total", totalSize);
		values.put("cate", category);
		if (relaPath != null) {
			values.put("relapath", relaPath);
		}

		if (database.update("tbl_download_info", values, "mid="
				+ mangaId + " and cid=" + chapterId, null) != 0)
			succ = true;

		return succ;
	}

	public synchronized boolean updateMangaName(int mangaId, String mangaName) {
		boolean succ = false;
		if (mangaName != null) {
			ContentValues values = new ContentValues();
			values.put("mname", mangaName);

			if (database.update("tbl_download_info", values, "mid="
					+ mangaId, null) != 0)
				succ = true;
		}
		return succ;
	}

	/**
	 * Sets status 4 on every row whose status is not 3; a nonzero argument narrows this to rows of
	 * that manga id, while 0 affects all mangas. Returns false when no row qualified.
	 */
	public synchronized boolean pauseDownloads(int excludeMangaId) {
		boolean succ = false;

		ContentValues values = new ContentValues();
		values.put("status", 4);

		String where = "status != 3";
		if (excludeMangaId != 0) {
			where += " and mid=" + excludeMangaId;
		}

		if (database.update("tbl_download_info", values, where, null) != 0)
			succ = true;

		return succ;
	}

	public synchronized boolean deleteItem(int mangaId, int chapterId) {
		boolean succ = false;
		String where = "mid=" + mangaId + " and cid=" + chapterId;

		if (database.delete("tbl_download_info", where, null) != 0)
			succ = true;
		return succ;
	}

	public synchronized boolean deleteByMid(int mangaId) {
		boolean succ = false;

		String where = "mid=" + mangaId;

		if (database.delete("tbl_download_info", where, null) != 0)
			succ = true;

		return succ;
	}

	public synchronized DownloadInfo[] queryWithRelaPath() {
		DownloadInfo result[] = null;
		String where = "relapath is not null";
		Cursor cur = database.query("tbl_download_info", null,
				where, null, null, null, null);
		if (isValidCursor(cur, 1, 12)) {
			result = new DownloadInfo[cur.getCount()];
			int n = 0;
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				result[n] = new DownloadInfo(cur);
				cur.moveToNext();
				n++;
			}
		}
		if (cur != null) {
			cur.close();
		}
		return result;
	}

	public synchronized DownloadInfo[] queryWithoutRelaPath() {
		DownloadInfo result[] = null;
		// Matches rows whose relapath is NULL, which includes rows inserted with a null relaPath.
		String where = "relapath is null ";
		Cursor cur = database.query("tbl_download_info", null,
				where, null, null, null, null);
		if (isValidCursor(cur, 1, 12)) {
			result = new DownloadInfo[cur.getCount()];
			int n = 0;
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				result[n] = new DownloadInfo(cur);
				cur.moveToNext();
				n++;
			}
		}
		if (cur != null) {
			cur.close();
		}
		return result;
	}

	/**
	 * Binds mangaId as an argument and asks only for cid, since only the row count matters.
	 */
	public boolean hasItems(int mangaId) {
		boolean hasItems = false;
		String[] columns = { "cid" };
		String where = "mid = ?";
		String[] whereArgs = { Integer.toString(mangaId) };
		Cursor cursor = database.query("tbl_download_info", columns,
				where, whereArgs, null, null, null);
		if (cursor != null) {
			hasItems = cursor.getCount() > 0;
		}

		if (cursor != null) {
			cursor.close();
		}
		return hasItems;
	}

	/**
	 * Callers using this connection directly are not serialized with the synchronized methods.
	 */
	public SQLiteDatabase getDatabase() {
		return database;
	}
}
