/*
 * Queues reading-progress records and runs them through a background worker that uploads them per
 * user, fetches the server's favourite list and merges it into the local history table. Records
 * arrive in memory through the enqueue methods, or go straight into the tbl_sync store through
 * uploadRecord. The worker drains both, groups them by uid, and after a failed request writes the
 * in-memory ones to the store for a later pass. An atomic running flag lets only one worker do a
 * pass at a time, and a dirty flag set by requestSync asks the worker to also pull and apply the
 * full list. Results and local changes reach registered listeners on the worker thread.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.util.SparseArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.ImagePathUtil;

public class ReadSyncManager {

	/**
	 * Runs sync passes until the queue is empty and no sync is requested. A new instance is made
	 * for each start, and only the one that claims the running flag does any work.
	 */
	class SyncWorkerThread extends Thread {

		/**
		 * When parsing, a single M also accepts a two-digit month, so times stored with MM still
		 * parse.
		 */
		private SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-M-dd HH:mm:ss", Locale.getDefault());

		/**
		 * Returns the seconds between the given time and now, or 0 for a null, empty or unparsable
		 * time. The current time goes through format and parse so both values have whole-second
		 * precision; e.g. a time written 90 seconds ago gives 90.
		 */
		private int elapsedSeconds(String strUpdateTime) {
			if (strUpdateTime == null || strUpdateTime.equals(""))
				return 0;

			try {
				String curTime = dateFormat.format(new Date());
				Date updateTime = dateFormat.parse(strUpdateTime);
				Date current = dateFormat.parse(curTime);
				// A time later than now gives a negative count.
				return (int) ((current.getTime() - updateTime.getTime()) / 1000);
			} catch (ParseException e) {
				com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
			} catch (IllegalArgumentException e) {
				com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
			}

			return 0;
		}

		/**
		 * Returns null for a null or empty list. A record that fails to convert is left out, and
		 * the rest still go into the array.
		 */
		private JSONArray toJson(LinkedList<SyncRecord> records) {
			if (records == null || records.size() <= 0)
				return null;

			JSONArray jArray = new JSONArray();

			for (SyncRecord rec : records) {
				try {
					JSONObject jRec = new JSONObject();

					jRec.put("mid", rec.mid);
					jRec.put("cid", rec.cid);
					// Only the upper 16 bits of picIdx carry the picture number; e.g. 0x0003FFFF
					// gives 3.
					jRec.put("pic", (rec.picIdx >> 16) & 0x0000FFFF);
					jRec.put("oper", rec.action);
					// Records created in memory carry an empty time and report a delay of 0.
					jRec.put("delay", elapsedSeconds(rec.updateTime));
					jArray.put(jRec);
				} catch (JSONException e) {
					com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
				}
			}
			return jArray;
		}

		@Override
		public void run() {
			super.run();

			// The running flag is claimed atomically here. A worker that finds it already set
			// leaves without touching it.
			if (!_mRunning.compareAndSet(false, true))
				return;

			// notifySyncState sets the flag again, which compareAndSet has already done, and tells
			// listeners that a pass has started.
			notifySyncState(true);
			do {
				// With a logged-in user, this uploads and fetches the list. While logged out,
				// queued records are stored for a later pass. Otherwise it only resolves
				// mPendingMangaIds.
				if (pendingCount() > 0 || UserSession.getInstance().isLoggedIn() == true) {
					// Records are grouped by user id because each user's records go up with that
					// user's saved key.
					HashMap<Integer, LinkedList<SyncRecord>> mapUserRecords = new HashMap<Integer, LinkedList<SyncRecord>>();
					if (UserSession.getInstance().isLoggedIn() == true) {
						// Returns the stored rows, which keep their ids, plus the in-memory queue,
						// and empties the queue.
						LinkedList<SyncRecord> records = drainPending();
						for (SyncRecord rec : records) {
							if (!mapUserRecords.containsKey(rec.uid)) {
								LinkedList<SyncRecord> list = new LinkedList<SyncRecord>();
								mapUserRecords.put(rec.uid, list);
							}
	
							mapUserRecords.get(rec.uid).add(rec);
						}
					} else {
						// In a do-while, continue jumps to the loop condition. With the queue now
						// empty, the loop ends unless a sync was requested meanwhile.
						persistRecords(drainPending());
						continue;
					}
	
					// With nothing queued, an entry for the current user with a null list still
					// makes one request, so the server list is fetched. toJson turns the null list
					// into null.
					if (mapUserRecords.isEmpty()) {
						mapUserRecords.put(UserSession.getInstance().getUserInfo().getUserId(), null);
					}
	
					int uid;
					String session;
					for (Integer integer : mapUserRecords.keySet()) {
						uid = integer.intValue();
						// The saved key for that uid serves as the session; a user without one is
						// skipped in this pass.
						String value = UserPrefs.getInstance().getSavedKey(mContext, uid);
						session = (value==null ? null : value);

						if (session == null) {
							continue;
						}

						// For the logged-in user, the dirty flag is read and cleared before the
						// request. A requestSync arriving during the request sets it again, and the
						// loop repeats.
						boolean asctl = (UserSession.getInstance().isLoggedIn() && UserSession.getInstance().getUserInfo()
								.getUserId() == uid) ? _mDirty.getAndSet(false) : isDirty();
						JSONArray records = toJson(mapUserRecords.get(uid));
						ApiClient client = new ApiClient();
						// A null response is retried once with the same arguments. A second null
						// counts as a failure below, with code -1.
						ItemListResponse itemList = client.getFavoriteList(session, records, asctl);
						if (itemList == null) {
							itemList = client.getFavoriteList(session, records, asctl);
						}

						// Runs after every request, whatever its result, whenever isMember() is
						// false.
						if (!UserSession.getInstance().isMember()) {
							UserSession.getInstance().saveUserLogin(mContext, true);
							RecordStore.backupTodayRecords(mContext);
						}

						LinkedList<SyncRecord> listRecord = mapUserRecords.get(uid);
						// On success, the server list is applied only when the full list was asked
						// for and this uid is the logged-in user. The uploaded rows that came from
						// the store are then deleted.
						if (itemList != null && itemList.code == 0) {
							if (asctl && UserSession.getInstance().isLoggedIn() && UserSession.getInstance().getUserInfo()
									.getUserId() == uid) {
								boolean modified = syncChanges(client, itemList.items, itemList.canDelete);
								notifyResult(0, null, modified);
							}
							removeRecords(listRecord);
						} else {
							// On failure, listeners hear the code only for the current user.
							// Records still carrying id -1 are written to the store so a later
							// pass sends them again.
							if (UserSession.getInstance().isLoggedIn() && UserSession.getInstance().getUserInfo().getUserId() == uid) {
								int errorCode = (itemList == null ? -1 : itemList.code);
								String info = (itemList == null ? null : itemList.message);
								notifyResult(errorCode, info, false);
							}
							persistRecords(listRecord);
						}
					}
				} else {
					// Nothing is queued and no one is logged in, so the request is cleared and any
					// pending manga ids are resolved locally. Listeners hear of a change only when
					// something was removed or added.
					setDirty(false);
					boolean needSync = syncPendingIds();
					if (needSync) {
						notifyResult(0, null, true);
					}
				}
			} while (pendingCount() > 0 || isDirty());

			// The flag is cleared before this last check. A requestSync or enqueue that came after
			// the loop condition but before this point saw the flag still set and started nothing,
			// so a new worker is started here.
			notifySyncState(false);
			if (pendingCount() > 0 || isDirty())
				startSyncThread();
		}
	}

	/**
	 * Stores one record in the local tbl_sync table on its own thread. An existing row for the
	 * same mid and uid gets the new chapter, picture index and time; otherwise a new row is
	 * inserted. The worker picks the row up at its next drain.
	 */
	private class SingleRecordUploadThread extends Thread {

		private SyncRecord record = null;

		public SingleRecordUploadThread(SyncRecord record) {
			super();
			this.record = record;
		}

		@Override
		public void run() {
			super.run();

			if (record == null)
				return;

			SyncDao db = new SyncDao();
			if (mContext == null || db.open(mContext) == false)
				return;

			SyncRecord item = db.findRecord(record.mid, record.uid);
			if (item != null) {
				// The stored action is kept on update; only cid, picIdx and the time change.
				db.updateRecord(record.uid, record.mid, record.cid, record.picIdx);
			} else {
				db.insertRecord(record.uid, record.mid, record.cid, record.picIdx, record.action);
			}

			db.close();
		}
	}

	/**
	 * Called on the worker thread, not the main thread. Each notify method calls these while
	 * holding the listener set's lock.
	 */
	public interface SyncListener {
		void onSyncResult(int code, String info, boolean modified);

		void onRecordsUpdated(SparseArray<BookshelfItem> items);

		void onRecordsRemoved(List<Integer> listMid);

		void onSyncStateChanged(boolean running);

		void onRecordsChanged(SparseArray<UserMangaRecord> records);
	}

	private static final ReadSyncManager _instance = new ReadSyncManager();
	/**
	 * Claimed with compareAndSet in run and cleared through notifySyncState(false).
	 */
	private final AtomicBoolean _mRunning = new AtomicBoolean(false);
	/**
	 * Set by requestSync. A pass with this set asks the server for the full list and applies it.
	 */
	private final AtomicBoolean _mDirty = new AtomicBoolean(false);
	/**
	 * In-memory queue, guarded by its own monitor. Records here have id -1 and are not yet in the
	 * store.
	 */
	private final List<SyncRecord> _mRecords = new LinkedList<SyncRecord>();
	/**
	 * Guarded by its own monitor. Being a set, it keeps one entry when the same listener is added
	 * twice.
	 */
	private final Set<SyncListener> _mListeners = new HashSet<SyncListener>();
	/**
	 * Set by init. Every store and history step returns early while it is null.
	 */
	private Context mContext = null;

	/**
	 * Resolved by syncPendingIds on a pass while no one is logged in, then cleared.
	 */
	private int mPendingMangaIds[] = null;

	public static ReadSyncManager getInstance() {
		return _instance;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// 通知
	// /////////////////////////////////////////////////////////////////////////////

	private void notifyResult(int errCode, String errInfo, boolean hasChange) {
		synchronized (_mListeners) {
			for (SyncListener listener : _mListeners) {
				listener.onSyncResult(errCode, errInfo, hasChange);
			}
		}
	}

	private void notifyRecordsUpdated(SparseArray<BookshelfItem> records) {
		synchronized (_mListeners) {
			for (SyncListener listener : _mListeners) {
				listener.onRecordsUpdated(records);
			}
		}
	}

	private void notifyRecordsRemoved(List<Integer> listMid) {
		synchronized (_mListeners) {
			for (SyncListener listener : _mListeners) {
				listener.onRecordsRemoved(listMid);
			}
		}
	}

	/**
	 * The flag is updated before listeners are told, so isRunning agrees with the callback.
	 */
	private void notifySyncState(boolean running) {
		setRunning(running);

		synchronized (_mListeners) {
			for (SyncListener listener : _mListeners) {
				listener.onSyncStateChanged(running);
			}
		}
	}

	private void notifyRecordsChanged(SparseArray<UserMangaRecord> records) {
		synchronized (_mListeners) {
			for (SyncListener listener : _mListeners) {
				listener.onRecordsChanged(records);
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////

	public void init(Context context) {
		// Keeps the application context rather than the caller's, so a short-lived caller is not
		// held by the singleton.
		mContext = context.getApplicationContext();
	}

	public void addListener(SyncListener listener) {
		synchronized (_mListeners) {
			_mListeners.add(listener);
		}
	}

	public void removeListener(SyncListener listener) {
		synchronized (_mListeners) {
			_mListeners.remove(listener);
		}
	}

	public boolean isRunning() {
		synchronized (_mRunning) {
			return _mRunning.get();
		}
	}

	public void setRunning(boolean running) {
		synchronized (_mRunning) {
			_mRunning.set(running);
		}
	}

	private void setDirty(boolean dirty) {
		synchronized (_mDirty) {
			_mDirty.set(dirty);
		}
	}

	private boolean isDirty() {
		synchronized (_mDirty) {
			return _mDirty.get();
		}
	}

	/**
	 * The isRunning check only avoids needless threads. Two calls that race past it are settled by
	 * compareAndSet in run, where the loser returns.
	 */
	private void startSyncThread() {
		if (!isRunning()) {
			SyncWorkerThread thread = new SyncWorkerThread();
			thread.start();
		}
	}

	/**
	 * If a worker is already running, it sees the flag at its loop check and makes another pass.
	 */
	public void requestSync() {
		setDirty(true);
		startSyncThread();
	}

	/**
	 * Writes to the store on a new thread instead of the in-memory queue, and starts no worker.
	 */
	public void uploadRecord(int uid, int mid, int cid, int picIdx, int action) {
		SingleRecordUploadThread thread = new SingleRecordUploadThread(
				new SyncRecord(-1, uid, mid, cid, picIdx, action, ""));
		thread.start();
	}

	/**
	 * Queues one record per row returned by queryPendingUpload, using the row's read time so the
	 * delay reports how long ago it was read, then starts the worker. Returns without queueing if
	 * there is no context or the history table cannot be opened.
	 */
	public void enqueueByAction(int action) {
		Context ctx = mContext;
		if (ctx == null)
			return;

		MangaHistoryTable db = new MangaHistoryTable();
		if (!db.init(ctx))
			return;

		MangaHistoryTable.HistoryItem[] items = db.queryPendingUpload();
		if (items != null && items.length > 0) {
			SyncRecord record;
			for (MangaHistoryTable.HistoryItem item : items) {
				record = new SyncRecord(-1, action, item.mangaId,
						item.latestChapterId, item.clipId,
						1, item.readTime);
				addRecord(record);
			}
		}

		db.release();

		startSyncThread();
	}

	/**
	 * The batch is added under one lock, so a drain takes either none or all of it.
	 */
	public void enqueueRecords(SyncRecord[] records) {
		if (records == null || records.length < 1)
			return;

		synchronized (_mRecords) {
			Collections.addAll(_mRecords, records);
		}
		startSyncThread();
	}

	public void enqueueRecord(int uid, int mid, int cid, int picIdx, int action) {
		addRecord(new SyncRecord(-1, uid, mid, cid, picIdx, action, ""));
		startSyncThread();
	}

	private void addRecord(SyncRecord record) {
		synchronized (_mRecords) {
			_mRecords.add(record);
		}
	}

	/**
	 * Collects the stored rows oldest first, then the in-memory queue, and clears the queue under
	 * its lock. Records added after that wait for the next pass. If the store cannot be opened,
	 * only the queue is returned.
	 */
	private LinkedList<SyncRecord> drainPending() {
		LinkedList<SyncRecord> records = new LinkedList<SyncRecord>();
		SyncDao db = new SyncDao();
		if (mContext != null && db.open(mContext)) {
			SyncRecord[] pendingRecords = db.loadAllRecords();
			if (pendingRecords != null && pendingRecords.length > 0) {
				Collections.addAll(records, pendingRecords);
			}
			db.close();
		}

		synchronized (_mRecords) {
			records.addAll(_mRecords);
			_mRecords.clear();
		}

		return records;
	}

	/**
	 * Counts only the in-memory queue; rows already in the store do not keep the loop running.
	 */
	private int pendingCount() {
		synchronized (_mRecords) {
			return _mRecords.size();
		}
	}

	/**
	 * Deletes from the store only the rows that came from it, since records with id -1 were never
	 * stored; e.g. ids 4, -1 and 9 delete rows 4 and 9.
	 */
	private synchronized void removeRecords(LinkedList<SyncRecord> records) {
		if (records == null || records.size() == 0)
			return;

		LinkedList<Integer> recids = new LinkedList<Integer>();

		for (SyncRecord rec : records) {
			if (rec.id != -1) {
				recids.add(rec.id);
			}
		}

		if (recids.size() < 1)
			return;

		int delRecids[] = new int[recids.size()];
		int i = 0;
		for (Integer id : recids) {
			delRecids[i++] = id;
		}

		SyncDao db = new SyncDao();
		if (mContext == null || db.open(mContext) == false)
			return;

		db.deleteRecords(delRecids);

		db.close();
	}

	/**
	 * Inserts only records with id -1, because the others already have rows. All inserts share one
	 * transaction and are committed together.
	 */
	private synchronized void persistRecords(LinkedList<SyncRecord> records) {
		if (records == null || records.size() == 0)
			return;

		SyncDao db = new SyncDao();
		if (mContext == null || db.open(mContext) == false)
			return;

		db.beginTransaction();

		for (SyncRecord record : records) {
			if (record.id == -1) {
				db.insertRecord(record.uid, record.mid, record.cid,
						record.picIdx, record.action);
			}
		}

		db.markTransactionSuccessful();
		db.finishTransaction();

		db.close();
	}

	/**
	 * Merges the server's list into the local history and returns whether anything local changed.
	 * A server item matching a row awaiting upload updates that row. One matching only another
	 * history row is updated and then removed from history. One with no local row is fetched and
	 * inserted by pushChanges. When both lists are null nothing happens and no sync time is saved.
	 */
	private synchronized boolean syncChanges(ApiClient client, UserMangaRecord[] updated,
			boolean canDelete) {
		if (mContext == null)
			return false;

		boolean modified = false;

		MangaHistoryTable db = new MangaHistoryTable();
		if (db.init(mContext) == false)
			return false;

		SparseArray<UserMangaRecord> addedHistory = new SparseArray<UserMangaRecord>();
		SparseArray<UserMangaRecord> modifiedHistory = new SparseArray<UserMangaRecord>();
		List<Integer> removed = new ArrayList<Integer>();
		MangaHistoryTable.HistoryItem[] items = db.queryAll();
		MangaHistoryTable.HistoryItem[] pendingUploadItems = db
				.queryPendingUpload();

		if (items != null || updated != null) {
			if (items == null) {
				for (UserMangaRecord item : updated) {
					addedHistory.append(item.mangaId, item);
				}
			} else {
				if (updated == null) {
					// With no server list, every row awaiting upload leaves the favourites, but
					// only when the server allows deletion.
					if (canDelete && pendingUploadItems != null) {
						RecordStore.backupTodayRecords(mContext);
						for (MangaHistoryTable.HistoryItem item : pendingUploadItems) {
							db.removeCollected(item.mangaId);
							removed.add(item.mangaId);
						}
						DownloadSync.syncAll(db);
						modified = true;
					}
				} else {
					// Starts as all rows awaiting upload. Each one the server also returns is
					// taken out, so what remains is what the server lacks.
					List<MangaHistoryTable.HistoryItem> itemsToDelete = new LinkedList<MangaHistoryTable.HistoryItem>();
					if (pendingUploadItems != null) {
						Collections.addAll(itemsToDelete, pendingUploadItems);
					}
					for (UserMangaRecord item : updated) {
						boolean notFoundLocally = true;
						for (MangaHistoryTable.HistoryItem local : itemsToDelete) {
							if (local.mangaId == item.mangaId) {
								notFoundLocally = false;
								if (updateRecord(db, local, item)) {
									modified = true;
									modifiedHistory.append(local.mangaId, item);
								}
								// The removal from the list being iterated is followed at once by
								// break, so iteration never continues over the changed list.
								itemsToDelete.remove(local);
								break;
							}
						}

						if (notFoundLocally) {
							for (MangaHistoryTable.HistoryItem local : items) {
								if (local.mangaId == item.mangaId) {
									notFoundLocally = false;
									updateRecord(db, local, item);
									db.removeHistory(local.mangaId);
									modified = true;
									break;
								}
							}
						}

						if (notFoundLocally) {
							addedHistory.append(item.mangaId, item);
						}
					}

					// Local rows waiting for upload that the server did not return leave the
					// favourites and are reported as removed. This happens only when the server allows
					// deletion, and today's records are backed up first.
					if (canDelete && !itemsToDelete.isEmpty()) {
						RecordStore.backupTodayRecords(mContext);
						for (MangaHistoryTable.HistoryItem local : itemsToDelete) {
							db.removeCollected(local.mangaId);
							removed.add(local.mangaId);
						}
						DownloadSync.syncAll(db);
						modified = true;
					}
				}
			}

			if (!removed.isEmpty()) {
				notifyRecordsRemoved(removed);
			}
			if (modifiedHistory.size() > 0) {
				notifyRecordsChanged(modifiedHistory);
			}

			// New items count as a modification once pushChanges inserts any of them.
			if (pushChanges(db, client, addedHistory)) {
				modified = true;
			}

			// Saved after every merge, whether or not pushChanges succeeded.
			String readTime = dateFormat.format(new Date());
			UserPrefs.getInstance().setLastSyncTime(mContext, readTime);
		}

		db.release();

		return modified;
	}

	/**
	 * Shared by syncChanges and updateRecord. Both run under this object's lock, because
	 * updateRecord is called only from syncChanges.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	// Doubles single quotes so the value can sit inside a quoted SQL literal.
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Writes the server's chapter, name, picture and operation time into the local row when the
	 * chapter, picture or sort time differ, and returns the execSql result. Returns false when
	 * nothing differed. The read time only moves forward: it changes when the server time is
	 * later, and stays as it is if either time fails to parse.
	 */
	private boolean updateRecord(MangaHistoryTable db,
			MangaHistoryTable.HistoryItem local, UserMangaRecord aRecord) {
		boolean result = false;
		String sql = null;

		// Only the picture half of clipId is compared; e.g. local 0x0002FFFF and server pic 2
		// count as equal.
		if (local.latestChapterId != aRecord.chapterId
				|| (local.clipId >> 16 & 0x0000FFFF) != aRecord.pic
				|| !local.sortTime.equals(aRecord.operTime)) {
			sql = "UPDATE " + MangaHistoryTable.tableName + " SET cid = "
					+ aRecord.chapterId + ", cname = '" + escapeSql(aRecord.mangaName)
					+ "', clipid = " + (aRecord.pic << 16 | 0x0000FFFF)
					+ ", sorttime = '" + escapeSql(aRecord.operTime) + "'";

			try {
				Date newDate = dateFormat.parse(aRecord.operTime);
				Date oldDate = dateFormat.parse(local.readTime);
				if (newDate.getTime() > oldDate.getTime()) {
					sql += ", readtime = '" + escapeSql(aRecord.operTime) + "'";
				}
			} catch (Exception e) {
			}
		}

		if (sql != null) {
			sql += " WHERE mid = " + aRecord.mangaId;
		}

		if (sql != null) {
			result = db.execSql(sql);
		}

		return result;
	}

	/**
	 * Fetches details for new items in chunks of 50, retrying each chunk once. Each returned item
	 * is inserted into history with the server's reading position, and listeners are told once per
	 * chunk. Returns true if any chunk succeeded with items. E.g. 120 items give (119 / 50) + 1 =
	 * 3 chunks, of 50, 50 and 20.
	 */
	private boolean pushChanges(MangaHistoryTable db, ApiClient client,
			SparseArray<UserMangaRecord> addedHistory) {
		boolean result = false;

		if (addedHistory.size() != 0) {
			int mid, count;
			int chunk;
			int nSize = addedHistory.size();
			int chunks = (nSize - 1) / 50 + 1;

			for (int i = 0; i < chunks; i++) {
				chunk = i * 50;

				count = Math.min(50, addedHistory.size() - chunk);

				int[] mangaIds = new int[count];
				for (int j = 0; j < count; j++) {
					// valueAt walks the SparseArray in ascending key order, so each chunk holds
					// ascending manga ids.
					mangaIds[j] = addedHistory.valueAt(chunk + j).mangaId;
				}

				Bookshelf shelf = client.getSimpleInfo(mangaIds);
				if (shelf == null) {
					shelf = client.getSimpleInfo(mangaIds);
				}

				SparseArray<BookshelfItem> arrayBookshelfItem = new SparseArray<BookshelfItem>();
				if ((shelf != null) && (shelf.code == 0)
						&& (shelf.items.length > 0)) {
					for (BookshelfItem item : shelf.items) {
						mid = item.mid;
						// Items are matched back by manga id, so the order of the returned items
						// does not matter.
						UserMangaRecord aRecord = addedHistory.get(mid);

						item.cid = aRecord.chapterId;
						item.pname = aRecord.mangaName;
						item.pic = aRecord.pic;
						item.operTime = aRecord.operTime;
						db.insertHistoryWithTimes(
								item.mid,
								item.name,
								aRecord.chapterId,
								aRecord.mangaName,
								aRecord.pic << 16 | 0x0000FFFF,
								ImagePathUtil.defaultIfEmpty(item.logoDir,
										item.logo), item.lastChap,
								item.lastUpTime, aRecord.operTime, "",
								item.readMode2, item.type);
						arrayBookshelfItem.put(item.mid, item);
					}
					result = true;
				}

				if (arrayBookshelfItem.size() > 0) {
					notifyRecordsUpdated(arrayBookshelfItem);
				}
			}

			// Runs once after all chunks, even when every chunk failed.
			DownloadSync.syncAll(db);
		}

		return result;
	}

	/**
	 * For each pending manga id, a row awaiting upload is left alone, a row in history is removed
	 * from history, and any other id is fetched and added through pushChanges. Once the table is
	 * open, the ids are cleared whatever the result. Returns true if a removal or an addition
	 * happened.
	 */
	private synchronized boolean syncPendingIds() {
		if (mContext == null || mPendingMangaIds == null
				|| mPendingMangaIds.length < 1)
			return false;

		boolean needRefresh = false;

		MangaHistoryTable db = new MangaHistoryTable();
		if (db.init(mContext) == false)
			return false;

		SparseArray<UserMangaRecord> addedHistory = new SparseArray<UserMangaRecord>();
		MangaHistoryTable.HistoryItem[] items = db.queryAll();
		MangaHistoryTable.HistoryItem[] pendingUploadItems = db
				.queryPendingUpload();

		if (items == null) {
			// 没有阅读历史，全部当成新增的
			for (int mid : mPendingMangaIds) {
				UserMangaRecord item = new UserMangaRecord();
				item.mangaId = mid;
				addedHistory.append(mid, item);
			}
		} else {
			for (int mid : mPendingMangaIds) {
				boolean inUploadList = false;
				if (pendingUploadItems != null) {
					for (MangaHistoryTable.HistoryItem item : pendingUploadItems) {
						if (item.mangaId == mid) {
							inUploadList = true;
							break;
						}
					}
				}

				if (inUploadList == true)
					continue;

				for (MangaHistoryTable.HistoryItem item : items) {
					if (item.mangaId == mid) {
						db.removeHistory(mid);
						needRefresh = true;
						// inUploadList is reused to mean handled, so the id is not also added as
						// new.
						inUploadList = true;
						break;
					}
				}

				if (inUploadList == true)
					continue;

				UserMangaRecord item = new UserMangaRecord();
				item.mangaId = mid;
				addedHistory.append(mid, item);
			}
		}

		if (pushChanges(db, new ApiClient(), addedHistory))
			needRefresh = true;

		mPendingMangaIds = null;

		db.release();

		return needRefresh;
	}
}
