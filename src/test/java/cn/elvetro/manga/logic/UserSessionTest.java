package cn.elvetro.manga.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Signing in with the own account (LoginRunner), the session saved as the sign-in screen saves
 * it, read back as the app reads it at start, and signed out again.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {
	private LocalServer server;
	private Context context;
	private final Object[] result = new Object[5];
	private volatile boolean answered;

	@Before
	public void setUp() throws Exception {
		server = LocalServer.startForApp();
		context = RuntimeEnvironment.getApplication();
		UserSession.getInstance().clearUser(context);
	}

	@After
	public void tearDown() {
		UserSession.getInstance().clearUser(context);
		server.stop();
	}

	private void login(String name, String password) throws InterruptedException {
		answered = false;
		new LoginRunner().start(name, password, (code, message, uid, username, key) -> {
			result[0] = code;
			result[1] = message;
			result[2] = uid;
			result[3] = username;
			result[4] = key;
			answered = true;
		});
		// The request runs in the background; the answer comes on the main thread.
		for (int i = 0; i < 500 && !answered; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no answer", answered);
	}

	@Test
	public void signInIsSavedAndReadBack() throws Exception {
		login(" Editor", "editor-pass");
		assertEquals(0, result[0]);
		int uid = (Integer) result[2];
		String key = (String) result[4];
		assertEquals(1, uid);

		UserSession session = UserSession.getInstance();
		SessionUser user = session.getUserInfo();
		user.setLoginType(1);
		user.setUserId(uid);
		user.setUserKey(key);
		user.setPassword("editor-pass");
		user.setUserName((String) result[3]);
		user.setVipTitle("title");
		assertTrue(session.saveUser(context));

		// What the app holds in memory is gone; the saved session comes back as it was.
		user.setUserId(0);
		user.setUserKey("");
		user.setVipTitle("");
		assertFalse(session.isLoggedIn());
		assertTrue(session.loadUser(context));
		assertTrue(session.isLoggedIn());
		assertEquals(uid, user.getUserId());
		assertEquals(key, user.getToken());
		assertEquals(key, user.getSessionKey());
		assertEquals("editor", user.getUserName());
		assertEquals("title", user.getVipTitle());
		assertEquals(key, UserPrefs.getInstance().getSavedKey(context, uid));

		// Signing out clears the saved session and tells the listeners.
		final boolean[] told = {false};
		UserSession.LogoutListener listener = () -> told[0] = !session.isLoggedIn();
		session.addListener(listener);
		try {
			session.logout(context);
		} finally {
			session.removeListener(listener);
		}
		assertTrue(told[0]);
		assertFalse(session.isLoggedIn());
		assertFalse(session.loadUser(context));
	}

	@Test
	public void refusedSignInSavesNothing() throws Exception {
		login("editor", "wrong");
		assertEquals(120, result[0]);
		assertEquals("", result[4]);
		assertFalse(UserSession.getInstance().loadUser(context));

		server.stop();
		login("editor", "editor-pass");
		assertEquals(-1, result[0]);
	}
}
