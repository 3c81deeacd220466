package cn.elvetro.manga.ui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import cn.elvetro.manga.logic.MangaHistoryTable;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/**
 * Reading an online chapter the way the detail screen opens it: the history row first, then the
 * reader for the manga; its index comes from the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderOnlineTest {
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
	public void readsFirstChapterFromServer() throws Exception {
		MangaHistoryTable.saveHistory(RuntimeEnvironment.getApplication(), 1001, 1, "星河剑客", "第1话 出发", "", 3,
				"2026-12-10", 0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityBukaReader.class);
		intent.putExtra("mid", 1001);
		// The loading bar animates by re-posting itself until time passes, so the first steps run
		// before the window is shown (showing it idles the looper at a fixed time).
		ActivityController<ActivityBukaReader> controller = Robolectric.buildActivity(ActivityBukaReader.class, intent)
				.create().start().postCreate(null).resume();
		AppLauncher.idle(1500);
		ActivityBukaReader reader = controller.visible().get();
		assertTrue(!reader.isFinishing());

		ViewBukaReader view = (ViewBukaReader) reader.findViewById(R.id.viewBukaReader);
		View loading = reader.findViewById(R.id.viewLoading);
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end && loading.getVisibility() == View.VISIBLE) {
			AppLauncher.step();
		}
		assertTrue("the first page never showed", loading.getVisibility() != View.VISIBLE);
		assertTrue(view.getCurrentReaderView() != null);
	}
}
