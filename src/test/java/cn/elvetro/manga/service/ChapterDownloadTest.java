/*
 * Tests chapter downloads at two levels: through the BookshelfManager that ServiceMain's binder
 * hands out, and directly through ChapterFetcher and HttpDownloader. setNetwork fakes the active
 * connection and refreshes NetworkState. awaitNotice idles the main looper until notification 106
 * shows a given text. The service tests check row statuses in DownloadInfoDao as tasks are paused,
 * held on mobile, resumed on Wi-Fi and removed. The fetch tests check that a wrong checksum leaves
 * no file and that a stale partial file is replaced.
 */
package cn.elvetro.manga.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.DownloadInfoDao;
import cn.elvetro.manga.logic.DownloadResult;
import cn.elvetro.manga.logic.NetworkState;
import cn.elvetro.manga.util.Crc32Util;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.HttpDownloader;
import cn.elvetro.wbk.ui.R;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.HashMap;

/**
 * A chapter downloaded through ServiceMain's binder from the server replacement: held back on a
 * mobile network (downloads there are off by default), resumed on Wi-Fi, then deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterDownloadTest {
	private static final int MID = 1001;
	private static final int CID = 65537;

	private LocalServer server;
	private ServiceController<ServiceMain> controller;
	private Context context;

	@Before
	public void start() throws Exception {
		server = LocalServer.startForApp();
		context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stop() {
		if (controller != null) {
			controller.destroy();
		}
		server.stop();
	}

	private void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
		// The shadow only changes what ConnectivityManager reports; refreshState makes
		// NetworkState read the new connection.
		NetworkState.getInstance().refreshState(context);
	}

	/** Runs the main looper until the download notice shows the text, or fails after 20 s. */
	private void awaitNotice(int textId) throws InterruptedException {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String expected = context.getString(textId);
		String last = null;
		// 400 passes of 50 ms give the 20 s limit, and the last text seen goes into the failure
		// message.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// A missing notice counts as null text, and the loop keeps waiting.
			Notification n = shadowOf(nm).getNotification(106);
			last = n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
			if (expected.equals(last)) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("download notice: " + last + ", expected " + expected);
	}

	@Test
	public void chapterIsHeldOnMobileAndDownloadedOnWifi() throws Exception {
		DownloadInfoDao rows = DownloadInfoDao.getInstance();
		// Prepared before the insert, because the row below is written before the service exists.
		rows.ensureReady(context);
		// a row the last run left running is paused when the service starts
		rows.insertItem(1002, 65537, 0, 0, 2, "樱花街的信", "第1话", 0, null, 0);

		// Creating the service pauses the leftover row, as the status 4 check after binding shows.
		controller = Robolectric.buildService(ServiceMain.class).create();
		DownloadContracts.ServiceProvider provider = (DownloadContracts.ServiceProvider)
				controller.get().onBind(new Intent(context, ServiceMain.class));
		DownloadContracts.BookshelfManager manager = provider.getBookshelfManager();
		assertEquals(4, rows.queryItem(1002, 65537).status);
		assertTrue(manager.removeManga(1002));

		setNetwork(ConnectivityManager.TYPE_MOBILE);
		// On a mobile connection the task is accepted but held. It ends with the network-level
		// notice and status 4, the same status as a paused row.
		assertTrue(manager.addDownloadTask(MID, CID, "星河剑客", "第1话", "", 0, 0));
		awaitNotice(R.string.notifyNetworkLevel);
		assertEquals(4, rows.queryItem(MID, CID).status);

		setNetwork(ConnectivityManager.TYPE_WIFI);
		// Resuming by manga id restarts the held chapter, which now completes with the completed
		// notice, status 3 and a file that has content.
		assertTrue(manager.resumeTasks(MID));
		awaitNotice(R.string.notifyCompleted);
		assertEquals(3, rows.queryItem(MID, CID).status);
		String file = AppPaths.getDownloadFile(MID, CID);
		assertTrue(FileUtils.hasContent(file));
		assertTrue(Crc32Util.fileCrc(file) != -1);

		assertTrue(manager.removeTask(MID, CID));
		// removeTask deletes the row itself, not only its status.
		assertNull(rows.queryItem(MID, CID));
	}

	@Test
	public void withoutNetworkTheNoticeSaysSo() throws Exception {
		controller = Robolectric.buildService(ServiceMain.class).create();
		DownloadContracts.BookshelfManager manager = ((DownloadContracts.ServiceProvider)
				controller.get().onBind(new Intent(context, ServiceMain.class))).getBookshelfManager();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection; the task is still accepted, and the notice
		// reports the missing network.
		shadowOf(cm).setActiveNetworkInfo(null);
		NetworkState.getInstance().refreshState(context);

		assertTrue(manager.addDownloadTask(MID, CID, "星河剑客", "第1话", "", 0, 0));
		awaitNotice(R.string.notifyNoNetwork);
	}

	@Test
	public void aFileWhoseChecksumDiffersIsThrownAway() {
		// goOn answers true to every chunk and ignores speed reports, so only the checksum decides
		// the outcome.
		ChapterDownloadListener goOn = new ChapterDownloadListener() {
			@Override
			public boolean onChunk(int bookId, int chapterId, long done, long total, int type, int status, boolean update) {
				return true;
			}

			@Override
			public void onSpeed(int bookId, int chapterId, long speed) {
			}
		};
		// The first mirror's URL, size, checksum and URL type come from the local server, so both
		// fetches use real values except for the checksum.
		DownloadResult.DownloadItem mirror = new ApiClient().getDownUrl(MID, CID, 0).items[0];
		String file = AppPaths.getDownloadFile(MID, CID);

		// crc + 1 can never equal the file's CRC, so the fetch returns status 11 and leaves no
		// file behind.
		FetchResult wrong = ChapterFetcher.fetchChapter(MID, CID, 0, mirror.url, mirror.size, goOn,
				mirror.crc + 1, new HashMap<String, String>(), mirror.urlType);
		assertEquals(11, wrong.status);
		assertFalse(new File(file).exists());

		// The same fetch with the true checksum returns 0 and leaves a file whose CRC matches.
		FetchResult right = ChapterFetcher.fetchChapter(MID, CID, 0, mirror.url, mirror.size, goOn,
				mirror.crc, new HashMap<String, String>(), mirror.urlType);
		assertEquals(0, right.status);
		assertEquals(mirror.crc, Crc32Util.fileCrc(file));
	}

	@Test
	public void aPartLeftByAnEarlierRunIsReplacedWhenTheServerSendsTheWholeFile() {
		DownloadResult.DownloadItem mirror = new ApiClient().getDownUrl(MID, CID, 0).items[0];
		String file = AppPaths.getDownloadFile(MID, CID);
		// A 4-byte .tmp file with unrelated text sits beside the target, where a resumable
		// download would continue from it.
		assertTrue(FileUtils.writeTextFile(file + ".tmp", "part"));
		// the server replacement answers a range request with the whole file, as many servers do
		assertEquals(0, HttpDownloader.downloadResumable(mirror.url, file, mirror.size, false, null, null));
		// A matching full checksum shows the old part was discarded rather than kept in front of
		// the new bytes.
		assertEquals(mirror.crc, Crc32Util.fileCrc(file));
	}
}
