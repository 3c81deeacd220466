package cn.elvetro.manga.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * The older screens of ui/ as the app opens them, against the server replacement: a game gift,
 * the update check, the network test.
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
		new AppUpdater().checkUpdate(host, false);
		AppLauncher.idle(3000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog != null);
		assertEquals(host.getString(R.string.updateLatestTips), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void networkTestListsItsSteps() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityNetConnectTest.class);
		intent.putExtra("extra_mid", 1001);
		intent.putExtra("extra_cid", 1);
		Activity screen = AppLauncher.open(intent, 4000);
		String shown = AppLauncher.texts(screen).toString();
		assertTrue(shown, shown.contains(screen.getString(R.string.netTestDevice)));
		assertTrue(shown, shown.contains(screen.getString(R.string.netTestIndex)));
	}
}
