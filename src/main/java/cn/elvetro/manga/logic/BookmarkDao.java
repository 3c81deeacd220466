/*
 * Stores reading bookmarks through BookmarkDbHelper in a six-column SQLite table: manga id,
 * chapter id, page, chapter index, manga name and chapter name. open must succeed before any
 * query, insert or delete, because those use the database handle it sets. The transaction methods
 * do nothing until a database is open. Lookups build WHERE clauses from their integer arguments
 * and turn the first matching row into a Bookmark. getBookmarks reads every row of one manga and
 * drops rows whose key repeats. Writes report success by whether a row was inserted or removed.
 */
package cn.elvetro.manga.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class BookmarkDao {

	/**
	 * Static, so every instance shares it; each open replaces it, and closeDb closes it and sets
	 * it to null.
	 */
	private static BookmarkDbHelper dbHelper = null;
	/**
	 * Null until open succeeds; closeDb leaves it as it is.
	 */
	private SQLiteDatabase database = null;

	/**
	 * One table row. getBookmarkByPage only finds rows whose chapterIndex is -1.
	 */
	public static class Bookmark {
		public int mangaId;
		public int chapterId;
		public int pageId;
		public int chapterIndex;
		public String mangaName;
		public String chapterName;
	}

	/**
	 * Matches on manga, chapter and chapter index, ignoring page. Returns the first matching row,
	 * or null when no row matches or the result does not have exactly six columns.
	 */
	public Bookmark getBookmark(int mangaId, int chapterId, int chapterIndex) {

		Bookmark bm = null;

		StringBuilder sb = new StringBuilder();
		sb.append("mid=");
		sb.append(mangaId);
		sb.append(" and cid=");
		sb.append(chapterId);
		sb.append(" and cindex=");
		sb.append(chapterIndex);

		Cursor cursor = database.query("tbl_bookmark", null, sb.toString(),
				null, null, null, null);
		if (isValidCursor(cursor, 1, 6)) {
			bm = new Bookmark();

			cursor.moveToFirst();

			bm.mangaId = mangaId;
			bm.chapterId = chapterId;
			// Columns are read by position in table order: 2 is the page, 3 the chapter index, 4
			// and 5 the names.
			bm.pageId = cursor.getInt(2);
			bm.chapterIndex = cursor.getInt(3);
			bm.mangaName = cursor.getString(4);
			bm.chapterName = cursor.getString(5);
		}
		if (cursor != null)
			cursor.close();

		return bm;
	}

	public void closeDb() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	public boolean deleteByManga(int mangaId) {
		boolean result = true;

		long ret = database.delete("tbl_bookmark", "mid=" + mangaId, null);
		// delete returns the number of rows removed, so zero means nothing matched and the method
		// returns false.
		if (ret == 0)
			result = false;

		return result;
	}

	public boolean deleteBookmark(int mangaId, int chapterId, int pageId,
			int chapterIndex) {
		boolean result = true;

		StringBuilder sb = new StringBuilder();
		sb.append("mid=");
		sb.append(mangaId);
		sb.append(" and cid=");
		sb.append(chapterId);
		sb.append(" and pid=");
		sb.append(pageId);
		sb.append(" and cindex=");
		sb.append(chapterIndex);
		long ret = database.delete("tbl_bookmark", sb.toString(), null);
		if (ret == 0)
			result = false;

		return result;
	}

	public boolean addBookmark(int mangaId, int chapterId, int pageId,
			int chapterIndex, String mangaName, String chapterName) {
		boolean result = true;
		ContentValues values = new ContentValues();
		values.put("mid", mangaId);
		values.put("cid", chapterId);
		values.put("pid", pageId);
		values.put("cindex", chapterIndex);
		// A null name is left out, so that column is stored as NULL.
		if (mangaName != null)
			values.put("mname", mangaName);
		if (chapterName != null)
			values.put("cname", chapterName);
		long ret = database.insert("tbl_bookmark", null, values);
		// insert returns -1 on failure, for example when a row with the same (mid,cid,pid,cindex)
		// primary key already exists.
		if (ret == -1)
			result = false;

		return result;
	}

	public boolean open(Context context) {
		boolean result = true;
		// The table name passed here is also the name the helper's create statement uses.
		dbHelper = new BookmarkDbHelper(context, "tbl_bookmark");
		if (dbHelper != null) {
			try {
				// The first call creates the file and the table. An SQLException leaves database
				// null and makes open return false.
				database = dbHelper.getWritableDatabase();
				if (database == null) {
					result = false;
				}
			} catch (SQLException e) {
				database = null;
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * True only for a non-null cursor with at least minRows rows and exactly noColumns columns;
	 * every lookup here passes 1 and 6.
	 */
	protected boolean isValidCursor(Cursor cursor, int minRows, int noColumns) {
		if (cursor == null || cursor.getCount() < minRows
				|| cursor.getColumnCount() != noColumns) {
			return false;
		}
		return true;
	}

	public Bookmark getBookmarkByPage(int mangaId, int chapterId, int pageId) {

		Bookmark bm = null;

		StringBuilder sb = new StringBuilder();
		sb.append("mid=");
		sb.append(mangaId);
		sb.append(" and cid=");
		sb.append(chapterId);
		sb.append(" and pid=");
		sb.append(pageId);
		sb.append(" and cindex=");
		// The chapter index is fixed at -1. For example, (7, 3, 12) builds "mid=7 and cid=3 and
		// pid=12 and cindex=-1".
		sb.append(new Long(-1L).toString());

		Cursor cursor = database.query("tbl_bookmark", null, sb.toString(),
				null, null, null, null);
		if (isValidCursor(cursor, 1, 6)) {
			bm = new Bookmark();

			cursor.moveToFirst();

			bm.mangaId = mangaId;
			bm.chapterId = chapterId;
			bm.pageId = cursor.getInt(2);
			bm.chapterIndex = cursor.getInt(3);
			bm.mangaName = cursor.getString(4);
			bm.chapterName = cursor.getString(5);
		}
		if (cursor != null)
			cursor.close();

		return bm;
	}

	/**
	 * Use the platform order: begin, then the writes, then setTransactionSuccessful, then
	 * endTransaction, which commits only if the transaction was marked successful.
	 */
	public void beginTransaction() {
		if (database != null)
			database.beginTransaction();
	}

	public Bookmark[] getBookmarks(int mangaId) {

		Bookmark[] result = null;

		StringBuilder sb = new StringBuilder();
		sb.append("mid=");
		sb.append(mangaId);
		Cursor cursor = database.query("tbl_bookmark", null, sb.toString(),
				null, null, null, "mid,cid,pid,cindex");
		if (isValidCursor(cursor, 1, 6)) {
			int len = cursor.getCount();
			int dupLen = 0;

			Bookmark[] bms = new Bookmark[len];
			cursor.moveToFirst();
			for (int i = 0; i < len; i++) {
				Bookmark temp = new Bookmark();
				temp.mangaId = cursor.getInt(0);
				temp.chapterId = cursor.getInt(1);
				temp.pageId = cursor.getInt(2);
				temp.chapterIndex = cursor.getInt(3);
				temp.mangaName = cursor.getString(4);
				temp.chapterName = cursor.getString(5);

				boolean isDuplicate = false;

				int blen = bms.length;
				// Scans the filled slots until the first null. A row equal to a stored one on all
				// four key fields counts as a duplicate and is not stored.
				for (int j = 0; j < blen; j++) {
					Bookmark bm = bms[j];
					if (bm == null) {
						break;
					} else {
						if (temp.mangaId == bm.mangaId
								&& temp.chapterId == bm.chapterId
								&& temp.chapterIndex == bm.chapterIndex
								&& temp.pageId == bm.pageId) {
							bm.pageId = bm.pageId >= temp.pageId ? bm.pageId
									: temp.pageId;
							isDuplicate = true;
							dupLen++;
							break;
						}
					}
				}
				if (isDuplicate == false)
					bms[i] = temp;

				cursor.moveToNext();
			}

			// The result shrinks by one per duplicate and takes the leading slots. For example, 5
			// rows with 1 duplicate give an array of 4 copied from slots 0 to 3.
			int tmpLen = len - dupLen;

			if (tmpLen != len) {
				Bookmark[] tmp = new Bookmark[tmpLen];
				for (int k = 0; k < (len - dupLen); k++) {
					tmp[k] = bms[k];
				}
				result = tmp;
			} else {
				result = bms;
			}
		}
		// The result stays null when the manga has no rows.
		if (cursor != null)
			cursor.close();

		return result;
	}

	public void setTransactionSuccessful() {
		if (database != null)
			database.setTransactionSuccessful();
	}

	public void endTransaction() {
		if (database != null)
			database.endTransaction();
	}
	
}
