package cn.elvetro.manga.ui;

import android.app.Activity;
import android.content.Intent;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: the server replacement on 127.0.0.1, then the app from the
 * launcher, through BukaApp and the splash, to the main screen; prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		LocalServer server = LocalServer.startForApp();
		try {
			System.out.println("server: http://" + server.host());
			Intent main = AppLauncher.startSplash(15000);
			if (main == null) {
				System.out.println("the splash did not open the main screen");
				return;
			}
			Activity activity = AppLauncher.open(main, 5000);
			System.out.println("screen: " + activity.getClass().getName());
			List<String> texts = new ArrayList<String>();
			AppLauncher.collectTexts(activity.getWindow().getDecorView(), texts);
			for (String text : texts) {
				System.out.println("  " + text);
			}
		} finally {
			server.stop();
		}
	}
}
