/*
 * Keeps the collected-manga state in MangaHistoryTable in step with a local record file at
 * AppPaths.getReadingRecPath and, when asked, with the server through ReadSyncManager. The
 * Context-taking methods open a MangaHistoryTable, do their work or delegate to a ...With method,
 * and release it; the ...With methods take a table that is already open. Every record-file write
 * is skipped when the path is empty.
 */
package cn.elvetro.manga.logic;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import cn.elvetro.manga.md.model.order.FavoriteAddedEvent;

public class DownloadSync {
	/**
	 * Reads the stored row so the file gets its chapter, clip and read mode; pushid goes straight
	 * to RecordStore.appendRecord, and saveItemWith passes 1.
	 */
	static public void syncItemById(int mangaId, MangaHistoryTable db, int pushid) {
		String saveFile = AppPaths.getReadingRecPath();
		if (saveFile.equals(""))
			return;
		MangaHistoryTable.HistoryItem item = db.queryByMid(mangaId);
		if (item != null) {
			RecordEntry entry = new RecordEntry(item.mangaId, item.mangaName,
					item.latestChapterId, item.clipId, item.readMode);
			RecordStore.appendRecord(saveFile, entry, pushid);
		}
	}

	static public void syncItem(MangaHistoryTable.HistoryItem item) {
		String saveFile = AppPaths.getReadingRecPath();
		if (saveFile.equals(""))
			return;

		RecordEntry entry = new RecordEntry(item.mangaId, item.mangaName,
				item.latestChapterId, item.clipId, item.readMode);
		// Always uses push id 2; removeItemWith calls this after a removal.
		RecordStore.appendRecord(saveFile, entry, 2);
	}

	static public void syncAll(MangaHistoryTable db) {
		String saveFile = AppPaths.getReadingRecPath();
		if (saveFile.equals(""))
			return;
		final int BATCHSIZE = 100;
		int maxFilterCount = db.countCollected();
		// Ceiling division by 100: 250 items give 249/100+1=3 batches; 0 items give -1/100+1=1,
		// since Java division truncates toward zero, so one empty batch still goes to
		// writeRecords.
		int batchCount = (maxFilterCount - 1) / BATCHSIZE + 1;
		for (int n = 0; n < batchCount; n++) {
			MangaHistoryTable.HistoryItem[] items = db.queryCollectedPage(n * BATCHSIZE);
			ArrayList<RecordEntry> list = new ArrayList<RecordEntry>();
			if (items != null) {
				for (MangaHistoryTable.HistoryItem item : items) {
					RecordEntry entry = new RecordEntry(item.mangaId,
							item.mangaName, item.latestChapterId, item.clipId,
							item.readMode);
					list.add(entry);
				}
			}
			// The first batch goes to writeRecords and later ones to appendRecords, so pages are
			// fetched in order from offset 0.
			if (n == 0) {
				RecordStore.writeRecords(saveFile, list);
			} else {
				RecordStore.appendRecords(saveFile, list);
			}
		}
	}

	static public boolean hasAnyItem(Context context) {
		boolean hasAnyItem = false;
		MangaHistoryTable comicDb = new MangaHistoryTable();
		if (comicDb.init(context)) {
			hasAnyItem = comicDb.countCollected() > 0;
			comicDb.release();
		}
		return hasAnyItem;
	}

	/**
	 * Removes nothing: returns whether mid is collected, or false if the table cannot be opened.
	 */
	static public boolean removeItem(Context context, int mid) {
		boolean succ = true;
		MangaHistoryTable comicDb = new MangaHistoryTable();
		if (comicDb.init(context)) {
			succ = comicDb.isCollected(mid);
			comicDb.release();
		} else {
			succ = false;
		}
		return succ;
	}

	static public boolean updateItemPath(Context context, int mid, int cid,
			String relaPath) {
		boolean succ = false;
		MangaHistoryTable comicDb = new MangaHistoryTable();
		if (comicDb.init(context)) {
			succ = comicDb.updateLastUpdate(mid, cid, relaPath);
			comicDb.release();
		}
		return succ;
	}

	static public boolean saveItem(Context context, int mid, String mname,
			int cid, String cname, int pos, String headUrl, int unread,
			String newName, String newId, String newChapterName, int newPos,
			int readMode, boolean syncServer) {
		boolean succ = false;

		MangaHistoryTable comicDb = new MangaHistoryTable();
		if (comicDb.init(context)) {
			succ = saveItemWith(context, comicDb, mid, mname, cid, cname, pos,
					headUrl, unread, newName, newId, newChapterName, newPos, readMode, syncServer);
			comicDb.release();
		}

		return succ;
	}

	static public boolean removeItemAndSync(Context context, int mid, boolean syncServer) {
		boolean succ = false;
		MangaHistoryTable comicDb = new MangaHistoryTable();
		if (comicDb.init(context)) {
			succ = removeItemWith(context, comicDb, mid, syncServer);
			comicDb.release();
		}
		return succ;
	}

	static public boolean removeItemWith(Context context, MangaHistoryTable db,
			int mid, boolean syncServer) {
		boolean succ = false;

		// The row is read before removeCollected runs, so syncItem receives the values held before
		// removal.
		MangaHistoryTable.HistoryItem hisItem = db.queryByMid(mid);
		if (db.removeCollected(mid)) {
			syncItem(hisItem);
			// 同步删除到服务器
			if (syncServer && UserSession.getInstance().isLoggedIn()) {
				SessionUser loginInfo = UserSession.getInstance().getUserInfo();
				// Chapter and position 0 with type 2 go to the server queue for a removal, while
				// saveItemWith sends type 1.
				ReadSyncManager.getInstance().enqueueRecord(loginInfo.getUserId(), mid, 0, 0, 2);
			}
			succ = true;
		}
		return succ;
	}

	static public boolean saveItemWith(Context context, MangaHistoryTable db,
			int mid, String mname, int cid, String cname, int pos,
			String headUrl, int unread, String newName, String newId,
			String newChapterName, int newPos, int readMode, boolean syncServer) {
		boolean succ = false;
		if (db == null)
			return succ;

		// -1 is only a start value; both branches overwrite it.
		int readChapterId = -1;
		int readPos = -1;
		MangaHistoryTable.HistoryItem oldItem = db.queryByMid(mid);
		// An existing row keeps its reading progress and only has setCollectedTimes applied with
		// newId and newChapterName; a new manga is inserted with the given chapter and position,
		// which then become the progress sent to the server.
		if (oldItem != null) {
			readChapterId = oldItem.latestChapterId;
			readPos = oldItem.clipId;
			succ = db.setCollectedTimes(mid, newId, newChapterName);
		} else {
			readChapterId = cid;
			readPos = pos;
			succ = db.insertHistoryWithTimes(mid, mname, cid, cname, pos, headUrl, unread,
					newName, newId, newChapterName, newPos, readMode);
		}

		// On success the local record file, the server queue and a FavoriteAddedEvent all follow, in that
		// order.
		if (succ) {
			syncItemById(mid, db, 1);

			if (syncServer && UserSession.getInstance().isLoggedIn()) {
				SessionUser loginInfo = UserSession.getInstance().getUserInfo();
				ReadSyncManager.getInstance().enqueueRecord(loginInfo.getUserId(), mid, readChapterId, readPos, 1);
			}
			EventBus.getDefault().post(new FavoriteAddedEvent());
		}
		return succ;
	}

	static public boolean hasItem(MangaHistoryTable db, int mid) {
		boolean succ = false;
		if (db == null)
			return succ;
		succ = db.isCollected(mid);
		return succ;
	}

	static public boolean isDownloaded(MangaHistoryTable db, int mid) {
		boolean downloaded = false;
		if (db != null) {
			downloaded = db.markRead(mid);
		}
		return downloaded;
	}

	static public boolean setPackedField(MangaHistoryTable db, boolean skip,
			int mid, int value) {
		boolean succ = false;
		if (db == null)
			return succ;

		MangaHistoryTable.HistoryItem item = db.queryByMid(mid);
		// readMode holds two 16-bit halves. With skip set, value replaces the low half: old
		// 0x00020001 and value 5 give 0x00020005; otherwise it replaces the high half, giving
		// 0x00050001.
		int oldValue = item.readMode;
		if (skip) {
			int high = (oldValue >> 16) & 0xffff;
			oldValue = (high << 16) | value;
		} else {
			int low = oldValue & 0xffff;
			oldValue = (value << 16) | low;
		}
		succ = db.setReadMode(mid, oldValue);
		return succ;
	}
}
