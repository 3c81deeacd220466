/*
 * Signs in through ArticlePublishTest.signIn, reports Wi-Fi through AppLauncher.onWifi, and
 * creates ServiceMain, which begins the poll on its own. The test waits for a notice with the
 * welcome title and checks that exactly one unread system message was stored. It then fires the
 * notice's content intent and drains every started activity. Both the startup screen and the
 * system-message screen must appear among them, in either order.
 */
package cn.elvetro.manga.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.elvetro.manga.md.activity.ActivitySystemMessage;
import cn.elvetro.manga.md.db.sys_msg.SystemMessageService;
import cn.elvetro.manga.ui.ActivityStartup;
import cn.elvetro.manga.ui.AppLauncher;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The poll ServiceMain starts: func_notify2 against the server replacement for a signed-in user
 * whose welcome message waits there; the message becomes a stored system message and a notice,
 * and a tap on the notice opens the app, then the system messages, through the notification
 * receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPollTest {
	private LocalServer server;
	private ServiceController<ServiceMain> controller;

	@Before
	public void start() throws Exception {
		server = LocalServer.startForApp();
	}

	@After
	public void stop() {
		if (controller != null) {
			controller.destroy();
		}
		server.stop();
	}

	@Test
	public void pollTurnsAServerMessageIntoANoticeThatOpensItsScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ArticlePublishTest.signIn("poll_user");

		// Set before the service is created, so the poll starts with Wi-Fi already reported.
		AppLauncher.onWifi();

		controller = Robolectric.buildService(ServiceMain.class).create();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = null;
		// Checks the posted notices up to 200 times, 50 ms apart, about 10 s in all.
		for (int i = 0; i < 200 && notice == null; i++) {
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				if ("欢迎".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
					notice = n;
				}
			}
			Thread.sleep(50);
		}
		assertNotNull("no notice from the poll", notice);
		assertEquals(1, new SystemMessageService().countUnread());

		notice.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> opened = new ArrayList<String>();
		// Each call pops one intent, so the loop collects every start until it gets null.
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
			opened.add(started.getComponent().getClassName());
		}
		assertTrue(opened.toString(), opened.contains(ActivitySystemMessage.class.getName()));
		assertTrue(opened.toString(), opened.contains(ActivityStartup.class.getName()));
	}
}
