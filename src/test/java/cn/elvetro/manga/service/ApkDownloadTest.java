/*
 * Starts a local HTTP server and a Robolectric ServiceMain, then registers the service's binder so
 * that the app's bindService reaches it. It then starts route 21 with a URL and a title. The test
 * idles the main looper until an activity start appears and expects an ACTION_VIEW with the
 * package MIME type. It then reads the downloaded file from the apps directory, where the file is
 * named by Md5Util.md5 of its URL. After each test the service is destroyed before the server
 * stops.
 */
package cn.elvetro.manga.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.md.route.RouteFactory;
import cn.elvetro.manga.util.Md5Util;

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

import java.io.File;
import java.nio.file.Files;

/**
 * An app's package downloaded as a screen's link starts it (an action route, as the app and game
 * screens route "download" links): ApkDownloader binds ServiceMain, fetches the package from the
 * server replacement and hands it to the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class ApkDownloadTest {
	private LocalServer server;
	private ServiceController<ServiceMain> controller;

	@Before
	public void start() throws Exception {
		server = LocalServer.startForApp();
		// The storage state is set before the service exists, so the download sees storage
		// reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stop() {
		if (controller != null) {
			controller.destroy();
		}
		server.stop();
	}

	@Test
	public void linkDownloadsThePackageAndOpensTheInstaller() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildService(ServiceMain.class).create();
		// Without this mapping, the shadow application would not hand the service's binder to the
		// app's bindService call.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceMain.class),
				controller.get().onBind(new Intent(app, ServiceMain.class)));
		// Robolectric calls onServiceDisconnected on unbind, which Android does not
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		String url = "http://" + server.host() + "/android/app11.apk";

		assertTrue(RouteFactory.createRoute(21, url + ",方块消除", null).start(app));

		Intent installer = null;
		// The download finishes asynchronously. Each pass idles the main looper and sleeps 50 ms,
		// for up to 200 passes, about 10 s.
		for (int i = 0; i < 200 && installer == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			installer = shadowOf(app).getNextStartedActivity();
			Thread.sleep(50);
		}
		assertNotNull("the installer was not opened", installer);
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The file name is derived from the full URL, so this has to be the exact string the route
		// was given before the comma.
		File apk = new File(AppPaths.getAppsDir() + Md5Util.md5(url) + ".apk");
		assertEquals("placeholder package example.blocks 3", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
	}
}
