/*
 * Runs the app from its launcher intent through the splash against a local server, started fresh
 * and stopped around each test, and checks that the phone main screen is opened with
 * FLAG_ACTIVITY_CLEAR_TOP and stays open once shown.
 */
package cn.elvetro.manga.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import cn.elvetro.manga.md.activity.ActivityMain;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * From the launcher through BukaApp and the splash to the phone main screen, against the server
 * replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private LocalServer server;

	@Before
	public void startServer() throws Exception {
		server = LocalServer.startForApp();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void launcherOpensPhoneMainScreen() throws Exception {
		// The splash gets up to 15 s of stepping; a null intent means it never started another
		// screen.
		Intent main = AppLauncher.startSplash(15000);
		assertNotNull("the splash never ended", main);
		assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		Activity activity = AppLauncher.open(main, 2000);
		assertTrue(activity instanceof ActivityMain);
		assertTrue(!activity.isFinishing());
	}
}
