/*
 * Opens older screens with hand-built intents or their own start helpers and checks what they
 * show, mostly through the texts AppLauncher collects from the view tree. Each test gets a freshly
 * started LocalServer and granted storage, and the server stops afterwards. Some tests prepare
 * state first: a folder with an archive on external storage, a download row in DownloadInfoDao
 * with ServiceMain bound, or a recorded picker result fed back to the list.
 */
package cn.elvetro.manga.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import cn.elvetro.manga.logic.DownloadInfoDao;
import cn.elvetro.manga.md.activity.ActivityH5Reader;
import cn.elvetro.manga.md.activity.ActivityLocalMangaDetail;
import cn.elvetro.manga.md.activity.ActivityLocalMangaList;
import cn.elvetro.manga.service.ServiceMain;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

/**
 * The older screens of ui/ as the app opens them, against the server replacement: a game gift,
 * the update check, the network test, local manga folders, a manga's download manager and the H5 reader.
 */
@RunWith(RobolectricTestRunner.class)
public class UiScreensTest {
	private LocalServer server;

	@Before
	public void startServer() throws Exception {
		server = LocalServer.startForApp();
		AppLauncher.grantStorage();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void gameGiftShowsItsTitle() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityGameGift.class);
		intent.putExtra("giftid", 21);
		Activity screen = AppLauncher.open(intent, 3000);
		assertTrue(AppLauncher.texts(screen).toString(), AppLauncher.texts(screen).toString().contains("方块消除新手礼包"));
	}

	@Test
	public void manualUpdateCheckSaysLatest() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Runs the check from a bare host; the dialog it raises is fetched afterwards with
		// ShadowAlertDialog, which keeps the latest one shown.
		new AppUpdater().checkUpdate(host, false);
		AppLauncher.idle(3000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog != null);
		// Passes only while the local server reports no version newer than the app's.
		assertEquals(host.getString(R.string.updateLatestTips), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void networkTestListsItsSteps() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityNetConnectTest.class);
		intent.putExtra("extra_mid", 1001);
		intent.putExtra("extra_cid", 1);
		Activity screen = AppLauncher.open(intent, 4000);
		String shown = AppLauncher.texts(screen).toString();
		// Step labels are compared through getString, so the check follows the app's resources
		// rather than fixed text.
		assertTrue(shown, shown.contains(screen.getString(R.string.netTestDevice)));
		assertTrue(shown, shown.contains(screen.getString(R.string.netTestIndex)));
	}

	/** A folder the picker answers is listed among the local manga, and opening it lists its archives. */
	@Test
	public void localMangaFolderListsItsArchives() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "comics/海边");
		// mkdirs returns false when the folder already exists, so the test needs external storage
		// without this folder.
		assertTrue(folder.mkdirs());
		// An empty file is enough, because the detail screen is checked only for the archive's
		// name.
		assertTrue(new File(folder, "第1话.zip").createNewFile());
		Activity list = AppLauncher.open(new Intent(RuntimeEnvironment.getApplication(), ActivityLocalMangaList.class), 500);
		list.findViewById(R.id.ll_add_manga).performClick();
		// The picker never runs: its recorded intent is handed back with receiveResult, which
		// matches the pending request by that intent and delivers result code 131 with the folder
		// under path_key.
		Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
		shadowOf(list).receiveResult(pick, 131, new Intent().putExtra("path_key", folder.getPath()));
		AppLauncher.idle(500);
		ListView rows = (ListView) list.findViewById(R.id.list_local_manga);
		assertTrue(AppLauncher.texts(rows).toString(), AppLauncher.texts(rows).contains("海边"));
		// Row 0 is the folder just added; clicking it starts the detail screen, which is then
		// opened from the list's recorded starts.
		rows.getChildAt(0).performClick();
		Activity detail = AppLauncher.openNext(list, ActivityLocalMangaDetail.class);
		assertTrue(AppLauncher.texts(detail).toString(), AppLauncher.texts(detail).contains("第1话.zip"));
	}

	/** The download manager of a manga lists its downloaded chapter and offers to read it. */
	@Test
	public void downloadManagerListsTheDownloadedChapter() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Marks external storage as mounted, so storage checks in the download code pass.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ServiceController<ServiceMain> service = Robolectric.buildService(ServiceMain.class).create();
		// The service is only created, not started; registering its binder makes a bindService for
		// ServiceMain receive that binder directly.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceMain.class),
				service.get().onBind(new Intent(app, ServiceMain.class)));
		DownloadInfoDao rows = DownloadInfoDao.getInstance();
		assertTrue(rows.ensureReady(app));
		// The row is written before the screen opens, so the list can load it on start.
		assertTrue(rows.insertItem(1002, 1, 10, 10, 3, "樱花街的信", "第1话\n回信", 0, null, 0));
		Intent intent = new Intent(app, ActivityDownloadManager.class);
		intent.putExtra("downLoadMarMangaId", 1002);
		intent.putExtra("downLoadMarMangaTitle", "樱花街的信");
		Activity manager = AppLauncher.open(intent, 1000);
		List<String> shown = AppLauncher.texts(manager);
		assertTrue(shown.toString(), shown.contains("第1话") && shown.contains("阅读"));
		// The service was created by hand, so the test destroys it itself.
		service.get().onDestroy();
	}

	/** The H5 reader has no start in the app; opened with its own start, its page and loading cover inflate. */
	@Test
	public void h5ReaderOpensWithItsLoadingCover() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The empty strings and zeros fill the start helper's remaining arguments; only the class
		// of the started intent is checked.
		ActivityH5Reader.start(host, 1001, 1, 0, "", "", "", 0);
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(ActivityH5Reader.class.getName(), started.getComponent().getClassName());
		Activity reader = AppLauncher.openReader(started, 500);
		// isShown also requires every parent to be visible, so this checks that the cover is
		// really on screen after the 500 ms wait.
		assertTrue(reader.findViewById(R.id.viewLoadingExit).isShown());
	}
}
