/*
 * Feeds pass-through payloads to the message handler the push agent already holds, then inspects
 * the shadow notification manager and the started activities. The first test finds the posted
 * notice by its title, checks its text, fires its content intent and expects the opened screen to
 * carry the manga id from ctrl_param. The second sends text that is not JSON and expects neither a
 * notice nor a started activity. Each test idles the main looper after the handler call, because
 * the notice and the activity start only become visible once posted work has run.
 */
package cn.elvetro.manga.md.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A pass-through push as the SDK hands it to the handler the app registered at start (BukaApp
 * calls PushManager.init): the message becomes a notice whose tap opens the manga it names.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	@Test
	public void customMessageBecomesANoticeThatOpensItsManga() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		UMessage message = new UMessage();
		// The string ctrl_param "7" must come out as the int extra 7 under mangaId, which is
		// checked at the end.
		message.custom = "{\"title\":\"新章节\",\"text\":\"第2话已更新\","
				+ "\"custom\":{\"buka_intent\":{\"ctrl_type\":1,\"ctrl_param\":\"7\"}}}";

		PushAgent.getInstance(app).getMessageHandler().dealWithCustomMessage(app, message);
		shadowOf(Looper.getMainLooper()).idle();

		Notification notice = null;
		// Other notices may already be posted, so the loop keeps the one whose title matches
		// instead of taking the first.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if ("新章节".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
				notice = n;
			}
		}
		assertNotNull("no notice from the push", notice);
		assertEquals("第2话已更新", notice.extras.getString(Notification.EXTRA_TEXT));

		// Sending the PendingIntent only queues the start; the idle below lets it reach the
		// started-activity list.
		notice.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertNotNull(opened);
		assertEquals(7, opened.getIntExtra("mangaId", 0));
	}

	@Test
	public void malformedMessageShowsNothing() {
		Application app = RuntimeEnvironment.getApplication();
		UMessage message = new UMessage();
		message.custom = "not json";
		PushAgent.getInstance(app).getMessageHandler().dealWithCustomMessage(app, message);
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
