/*
 * Drives the comment screens under Robolectric. Each test starts a screen from a bare host
 * activity, takes the Intent that host recorded, and opens it through AppLauncher, which is given
 * a wait in milliseconds for LocalServer's answers. Before each test the local server starts,
 * storage is granted and the host is built. After each test the saved user is cleared and the
 * server stops, so a sign-in does not carry into the next test. Tests that post call signIn first,
 * and the list is opened again after posting so the check runs on a screen loaded after the post.
 */
package cn.elvetro.manga.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import cn.elvetro.manga.logic.LoginRunner;
import cn.elvetro.manga.logic.SessionUser;
import cn.elvetro.manga.logic.UserSession;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * A manga's comments (read, post), a user's comments and a manga's contributors, each opened
 * with the intent the app builds, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class UiCommunityJobsTest {
	private LocalServer server;
	private Application app;
	/** The screen the jobs are opened from. */
	private Activity host;

	@Before
	public void startServer() throws Exception {
		server = LocalServer.startForApp();
		app = RuntimeEnvironment.getApplication();
		AppLauncher.grantStorage();
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		UserSession.getInstance().clearUser(app);
		server.stop();
	}

	/**
	 * Joins every text AppLauncher collects from the window's view tree into one string, which
	 * serves both for the contains checks and as the failure message.
	 */
	private static String texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		AppLauncher.collectTexts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	/** Signs in as the server's editor account and keeps the session as the sign-in screen does. */
	private void signIn() throws Exception {
		// Slots follow the callback's argument positions: 0 is the code, 2 the uid, 3 the user
		// name and 4 the key.
		final Object[] result = new Object[5];
		new LoginRunner().start("editor", "editor-pass", (code, message, uid, username, key) -> {
			result[0] = code;
			result[2] = uid;
			result[3] = username;
			result[4] = key;
		});
		// Polls at most 500 times at 20 ms, about 10 s, and idles the main looper on each pass so
		// a callback posted to it can run; the loop ends as soon as a code arrives.
		for (int i = 0; i < 500 && result[0] == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A timeout leaves the code null and fails here, and 0 is the only code accepted.
		assertEquals(0, result[0]);
		SessionUser user = UserSession.getInstance().getUserInfo();
		// Fills the shared session user with the server's answer, then saveUser stores it for the
		// app, so later screens can read it through UserSession.
		user.setLoginType(1);
		user.setUserId((Integer) result[2]);
		user.setUserKey((String) result[4]);
		user.setPassword("editor-pass");
		user.setUserName((String) result[3]);
		assertTrue(UserSession.getInstance().saveUser(app));
	}

	/**
	 * getNextStartedActivity hands out each recorded start once, so each start call needs exactly
	 * one call here; if nothing was recorded, the test fails.
	 */
	private Intent started() {
		Intent next = shadowOf(host).getNextStartedActivity();
		assertNotNull("nothing started", next);
		return next;
	}

	@Test
	public void postedCommentIsListedUnderTheManga() throws Exception {
		signIn();
		ActivityMangaComment.start(host, 1001, "星河剑客", false, null);
		Activity comments = AppLauncher.open(started(), 2000);
		// The list's action icon opens the compose screen, and that start is recorded on the
		// list's shadow rather than the host's.
		comments.findViewById(R.id.iv_act).performClick();
		Intent post = shadowOf(comments).getNextStartedActivity();
		assertNotNull(post);
		Activity postScreen = AppLauncher.open(post, 500);
		((EditText) postScreen.findViewById(R.id.editText)).setText("少年剑客的旅程真好看");
		// The same id on the compose screen sends the text; after 2 s of idling, a finishing
		// compose screen is taken as the post being accepted.
		postScreen.findViewById(R.id.iv_act).performClick();
		AppLauncher.idle(2000);
		assertTrue(postScreen.isFinishing());

		// A new list is opened so the check covers what the server returns now, not what the first
		// list loaded before the post.
		ActivityMangaComment.start(host, 1001, "星河剑客", false, null);
		Activity again = AppLauncher.open(started(), 2500);
		assertTrue(texts(again), texts(again).contains("少年剑客的旅程真好看"));
	}

	@Test
	public void userCommentsScreenShowsTheirComments() throws Exception {
		signIn();
		ActivityMangaComment.start(host, 1002, "樱花街的信", false, null);
		Activity comments = AppLauncher.open(started(), 1500);
		comments.findViewById(R.id.iv_act).performClick();
		Activity postScreen = AppLauncher.open(shadowOf(comments).getNextStartedActivity(), 500);
		((EditText) postScreen.findViewById(R.id.editText)).setText("寄错的信也能有好结局");
		postScreen.findViewById(R.id.iv_act).performClick();
		AppLauncher.idle(2000);

		// The user comments screen is opened with extras only, and the check can pass only if user
		// id 1 is the account the comment was posted as.
		Intent intent = new Intent(app, ActivityComments.class);
		intent.putExtra("intent_key_userid", 1);
		intent.putExtra("intent_key_name", "官方编辑");
		intent.putExtra("refer", "refer");
		Activity mine = AppLauncher.open(intent, 2500);
		assertTrue(texts(mine), texts(mine).contains("寄错的信也能有好结局"));
	}

	/** Posts a comment on a manga from its comments screen, then opens that screen again. */
	private Activity postAndReopen(int mid, String title, String text) throws Exception {
		ActivityMangaComment.start(host, mid, title, false, null);
		Activity comments = AppLauncher.open(started(), 1500);
		comments.findViewById(R.id.iv_act).performClick();
		Activity postScreen = AppLauncher.open(shadowOf(comments).getNextStartedActivity(), 500);
		((EditText) postScreen.findViewById(R.id.editText)).setText(text);
		postScreen.findViewById(R.id.iv_act).performClick();
		AppLauncher.idle(2000);
		// Returns the second list, so callers act on rows loaded after the new comment was sent.
		ActivityMangaComment.start(host, mid, title, false, null);
		return AppLauncher.open(started(), 2500);
	}

	@Test
	public void ownCommentIsDeletedFromItsMenu() throws Exception {
		signIn();
		Activity comments = postAndReopen(1003, "猫咪侦探社", "会说话的猫太可爱了");
		// findViewById returns the first view with this id, and the assertion requires that view
		// to handle the long click.
		assertTrue(comments.findViewById(R.id.layout).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Index 0 leads to deletion here, as the check on the reopened list shows, while
		// someoneElsesCommentIsReported picks the same index after signing out.
		shadowOf(menu).clickOnItem(0);
		AppLauncher.idle(1500);
		ActivityMangaComment.start(host, 1003, "猫咪侦探社", false, null);
		Activity again = AppLauncher.open(started(), 2500);
		assertFalse(texts(again), texts(again).contains("会说话的猫太可爱了"));
	}

	@Test
	public void someoneElsesCommentIsReported() throws Exception {
		signIn();
		postAndReopen(1002, "樱花街的信", "两个人的夏天很温暖");
		// Clearing the session after posting makes the editor's comment belong to someone other
		// than the viewer.
		UserSession.getInstance().clearUser(app);
		ActivityMangaComment.start(host, 1002, "樱花街的信", false, null);
		Activity comments = AppLauncher.open(started(), 2500);
		assertTrue(comments.findViewById(R.id.layout).performLongClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppLauncher.idle(1000);
		// The toast text is the only evidence checked that the report went through.
		assertEquals(app.getString(R.string.mangaCommentTipoffTips), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contributorsScreenOpensForTheManga() throws Exception {
		// There is no sign-in here, so this screen has to load without a session.
		ActivityDeliverDetail.start(host, 1001, "星河剑客");
		Activity screen = AppLauncher.open(started(), 2500);
		// The header shows the contribution text the server answered for the manga.
		assertTrue(texts(screen), texts(screen).contains("投稿翻译"));
	}
}
