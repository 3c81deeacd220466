/*
 * Drives the feedback screens against a local server that is started fresh before each test and
 * stopped after it. The tests cover three paths: a feedback kind chosen from the list and sent
 * through the form, an empty form being rejected, and, once signed in, a sent message showing in
 * the conversation before a second one is sent from there. Each screen is opened with
 * Screens.open. Screens.runUntil polls the looper until the server's replies have been handled.
 */
package cn.elvetro.manga.md.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import cn.elvetro.manga.ui.AppLauncher;
import cn.elvetro.wbk.ui.R;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Feedback as the feedback list opens its form, sent to the server replacement, and its
 * conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityScreensTest {
	/**
	 * Each test starts its own server, so no test sees data that another test sent.
	 */
	private LocalServer server;

	@Before
	public void startServer() throws Exception {
		server = LocalServer.startForApp();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The feedback list's rows, labelled, open the form for their kind. */
	@Test
	public void feedbackIsSent() throws Exception {
		ActivityUserFeedback kinds = Screens.open(ActivityUserFeedback.class, Screens.intent(ActivityUserFeedback.class));
		// findByText walks the window depth first and returns the first visible TextView whose
		// text equals the label exactly. Screens.click then idles the main looper, so the row's
		// launch has been recorded.
		Screens.click(Screens.findByText(kinds.getWindow().getDecorView(), "程序错误"));
		// Robolectric only records the started intent. The form is opened from it by hand on the
		// next lines.
		Intent form = shadowOf(kinds).getNextStartedActivity();
		// The default 0 makes a missing extra fail the check instead of passing by accident.
		assertEquals(1, form.getIntExtra("conversation_type", 0));
		ActivityEditFeedback edit = Screens.open(ActivityEditFeedback.class, form);
		((EditText) edit.findViewById(R.id.feedback)).setText("阅读器翻页太慢");
		((EditText) edit.findViewById(R.id.contact)).setText("reader@example.com");
		Screens.click(edit.findViewById(R.id.submit));
		// Polls for up to 10 s, because the form finishes only after the server answers.
		assertTrue(Screens.runUntil(edit::isFinishing, 10000));
		assertEquals(edit.getString(R.string.post_feedback_success), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The form is opened directly with the same extra the list row sets. The contact is filled but
	 * the feedback is left blank.
	 */
	@Test
	public void emptyFeedbackIsNotSent() throws Exception {
		ActivityEditFeedback edit = Screens.open(ActivityEditFeedback.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityEditFeedback.class).putExtra("conversation_type", 1));
		((EditText) edit.findViewById(R.id.contact)).setText("reader@example.com");
		Screens.click(edit.findViewById(R.id.submit));
		// The toast is checked straight after the click, without polling.
		assertEquals(edit.getString(R.string.feedback_can_not_be_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(!edit.isFinishing());
	}

	/** Signed in, the conversation lists what the form sent and sends another message. */
	@Test
	public void conversationListsAndSendsMessages() throws Exception {
		// Registers Screens.EMAIL and signs in with it, so the conversation has a user whose
		// messages it can list.
		Screens.logIn();
		ActivityEditFeedback edit = Screens.open(ActivityEditFeedback.class,
				Screens.intent(ActivityEditFeedback.class).putExtra("conversation_type", 1));
		((EditText) edit.findViewById(R.id.feedback)).setText("阅读器翻页太慢");
		((EditText) edit.findViewById(R.id.contact)).setText(Screens.EMAIL);
		Screens.click(edit.findViewById(R.id.submit));
		assertTrue(Screens.runUntil(edit::isFinishing, 10000));

		// Opened with the same conversation_type that the form sent under.
		ActivityFeedbackConversation talk = Screens.open(ActivityFeedbackConversation.class,
				Screens.intent(ActivityFeedbackConversation.class).putExtra("conversation_type", 1));
		ListView list = talk.findViewById(R.id.converstaion_list);
		// The message sent through the form must appear among the list's texts before a new one is
		// typed.
		assertTrue(Screens.runUntil(() -> AppLauncher.texts(list).contains("阅读器翻页太慢"), 10000));
		((EditText) talk.findViewById(R.id.problem)).setText("第3话缺页");
		Screens.click(talk.findViewById(R.id.send_feedback));
		// The reply is accepted only once the server round trip has added the new text to the same
		// list.
		assertTrue(Screens.runUntil(() -> AppLauncher.texts(list).contains("第3话缺页"), 10000));
		assertEquals(talk.getString(R.string.post_feedback_success), ShadowToast.getTextOfLatestToast());
	}
}
