/*
 * Drives favourites and reading history against a local server started for each test. setUp signs
 * in through ApiClient, saves that login as the shared UserSession user and opens an emptied
 * MangaHistoryTable; tearDown releases the table, clears the user and stops the server. Tests
 * write through MangaHistoryTable and DownloadSync, look at the server side with a direct
 * favourite-list call, and drive ReadSyncManager through listeners. Uploads and merges finish off
 * the test thread, so results are polled with waitUntil. The saved session has to be in place
 * before any sync work starts.
 */
package cn.elvetro.manga.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.SparseArray;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Reading history and favourites in the local history database, and the favourites synced with
 * the server both ways by ReadSyncManager for the signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteSyncTest {
	private LocalServer server;
	private Context context;
	/**
	 * Session key from the setUp login, used both as the saved user's key and for the direct
	 * favourite-list calls in onServer.
	 */
	private String token;
	private MangaHistoryTable db;

	@Before
	public void setUp() throws Exception {
		server = LocalServer.startForApp();
		context = RuntimeEnvironment.getApplication();

		// The editor seed account answers with uid 1, which is why the saved user below gets user
		// id 1.
		token = new ApiClient().loginBuka("editor", "editor-pass").token;
		SessionUser user = UserSession.getInstance().getUserInfo();
		user.setLoginType(1);
		user.setUserId(1);
		user.setUserKey(token);
		user.setPassword("editor-pass");
		user.setUserName("editor");
		// The assertion stops the test at once if the session cannot be written, before any sync
		// depends on it.
		assertTrue(UserSession.getInstance().saveUser(context));

		db = new MangaHistoryTable();
		assertTrue(db.init(context));
		// Both calls reset the shared database, so rows from earlier tests cannot satisfy or break
		// these checks.
		db.removeHistory(0);
		db.clearAllCollected();
	}

	@After
	public void tearDown() {
		// The table is released before the user is cleared and the server stopped.
		db.release();
		UserSession.getInstance().clearUser(context);
		server.stop();
	}

	/**
	 * Fetches the whole favourite list with a null edit list and returns the record for mid, or
	 * null when the reply, its items or a matching record is missing.
	 */
	private UserMangaRecord onServer(int mid) {
		ItemListResponse list = new ApiClient().getFavoriteList(token, null, true);
		if (list != null && list.items != null) {
			for (UserMangaRecord r : list.items) {
				if (r.mangaId == mid) return r;
			}
		}
		return null;
	}

	/**
	 * Polls up to 500 times at 20 ms, about 10 seconds, then calls done once more so a timeout
	 * fails as "timed out" instead of passing unnoticed.
	 */
	private void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(20);
		}
		assertTrue("timed out", done.call());
	}

	@Test
	public void historyKeepsTheLastChapterRead() {
		// Two saves for one manga: the second, chapter 4, becomes the latest chapter, and history
		// alone never makes it a favourite, so queryCollected stays null.
		MangaHistoryTable.saveHistory(context, 1001, 3, "漫画一", "第3话", "logo", 0, "", 0);
		MangaHistoryTable.saveHistory(context, 1001, 4, "漫画一", "第4话", "logo", 0, "", 0);
		MangaHistoryTable.HistoryItem item = db.queryByMid(1001);
		assertEquals(1001, item.mangaId);
		assertEquals(4, item.latestChapterId);
		assertEquals("漫画一", item.mangaName);
		assertNull(db.queryCollected(1001));
	}

	@Test
	public void favouriteIsStoredAndUploadedThenRemoved() throws Exception {
		// saveItem writes the favourite locally at once, and the server copy appears only later,
		// which is why the server check waits.
		assertTrue(DownloadSync.saveItem(context, 1001, "漫画一", 3, "第3话", 0, "logo", 0, "0",
				null, null, 0, 0, true));
		assertNotNull(db.queryCollected(1001));
		// Asking whether it is a favourite leaves it one.
		assertTrue(DownloadSync.hasItem(db, 1001));
		assertTrue(DownloadSync.hasItem(db, 1001));

		waitUntil(() -> onServer(1001) != null);
		// The server record carries chapter 3, the chapter passed to saveItem.
		assertEquals(3, onServer(1001).chapterId);

		// Removal is local at once; the server loses the record only after the background sync, so
		// the wait follows the local check.
		assertTrue(DownloadSync.removeItemAndSync(context, 1001, true));
		assertNull(db.queryCollected(1001));
		waitUntil(() -> onServer(1001) == null);
	}

	@Test
	public void serverFavouriteIsMergedIntoTheLocalShelf() throws Exception {
		// Puts manga 1002 at chapter 2 on the server through an edit entry, so before the sync it
		// exists there and not in the local table.
		JSONArray edit = new JSONArray().put(new JSONObject()
				.put("mid", 1002).put("cid", 2).put("pic", 0).put("oper", 1).put("delay", 0));
		assertEquals(0, new ApiClient().getFavoriteList(token, edit, false).code);

		// MIN_VALUE means no result yet; any code from onSyncResult ends the wait, and the
		// assertion then demands 0.
		final int[] outcome = {Integer.MIN_VALUE};
		// One-element arrays let the anonymous listener hand its results to the test after the
		// wait.
		final SparseArray<?>[] added = new SparseArray<?>[1];
		ReadSyncManager.SyncListener listener = new ReadSyncManager.SyncListener() {
			public void onSyncResult(int code, String info, boolean modified) {
				outcome[0] = code;
			}

			public void onRecordsUpdated(SparseArray<BookshelfItem> items) {
				added[0] = items;
			}

			public void onRecordsRemoved(List<Integer> listMid) {
			}

			public void onSyncStateChanged(boolean running) {
			}

			public void onRecordsChanged(SparseArray<UserMangaRecord> records) {
			}
		};
		// The listener is removed in finally so a timeout cannot leave it attached to the
		// singleton for later tests.
		ReadSyncManager.getInstance().addListener(listener);
		try {
			ReadSyncManager.getInstance().requestSync();
			waitUntil(() -> outcome[0] != Integer.MIN_VALUE);
		} finally {
			ReadSyncManager.getInstance().removeListener(listener);
		}
		assertEquals(0, outcome[0]);
		// The merge both reported manga 1002 to listeners and wrote it to the local favourites
		// with the server's chapter 2.
		assertNotNull(added[0].get(1002));
		MangaHistoryTable.HistoryItem item = db.queryCollected(1002);
		assertNotNull(item);
		assertEquals(2, item.latestChapterId);
	}

	@Test
	public void favouriteQueuedAsTheUserLogsOutIsKeptForTheNextSync() throws Exception {
		// The user logs out just as the sync for a new favourite starts.
		final java.util.concurrent.atomic.AtomicBoolean started = new java.util.concurrent.atomic.AtomicBoolean();
		// An earlier sync must end first, so the next running state comes from this test's save.
		waitUntil(() -> !ReadSyncManager.getInstance().isRunning());
		ReadSyncManager.SyncListener logout = new ReadSyncManager.SyncListener() {
			public void onSyncResult(int code, String info, boolean modified) {
			}

			public void onRecordsUpdated(SparseArray<BookshelfItem> items) {
			}

			public void onRecordsRemoved(List<Integer> listMid) {
			}

			public void onSyncStateChanged(boolean running) {
				// getAndSet makes the logout happen only on the first start of a run, not on later
				// state changes.
				if (running && !started.getAndSet(true)) UserSession.getInstance().clearUser(context);
			}

			public void onRecordsChanged(SparseArray<UserMangaRecord> records) {
			}
		};
		ReadSyncManager.getInstance().addListener(logout);
		try {
			assertTrue(DownloadSync.saveItem(context, 1003, "漫画三", 3, "第3话", 0, "logo", 0, "0",
					null, null, 0, 0, true));
			// Waits until the logout has fired and the interrupted sync has stopped.
			waitUntil(() -> started.get() && !ReadSyncManager.getInstance().isRunning());
		} finally {
			ReadSyncManager.getInstance().removeListener(logout);
			// A worker stuck on the queue drains it and stops once someone is logged in again.
			SessionUser user = UserSession.getInstance().getUserInfo();
			user.setLoginType(1);
			user.setUserId(1);
			user.setUserKey(token);
			user.setUserName("editor");
			// Polls up to about 10 seconds for the worker to stop, without asserting on it.
			for (int i = 0; i < 500 && ReadSyncManager.getInstance().isRunning(); i++) Thread.sleep(20);
		}
		SyncDao dao = new SyncDao();
		assertTrue(dao.open(context));
		// The queued record for manga 1003 must survive the interrupted run, still with chapter 3.
		SyncRecord kept = dao.findRecord(1003, 1);
		dao.close();
		assertNotNull(kept);
		assertEquals(3, kept.cid);
	}
}
