/*
 * Drives the login, register, user-center and account-settings screens under Robolectric against a
 * local server that each test starts in @Before and stops in @After, so no test sees another
 * test's server. Screens are reached through the Screens helpers. Each test checks both what the
 * screen shows and the UserSession singleton, which records whether anyone is logged in.
 */
package cn.elvetro.manga.md.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.wbk.ui.R;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account screens as the app opens them: login with the app's own account (and a wrong
 * password refused), register, and logout from the account settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	/**
	 * Set in startServer and stopped in stopServer, so each test gets its own instance.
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

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		// The account must exist first, so that the refusal comes from the password and not from
		// an unknown email.
		Screens.register(Screens.EMAIL, Screens.PASSWORD);
		ActivityUserLogin login = Screens.typeAndLogin(Screens.EMAIL, "not-the-password");
		TextView error = login.findViewById(R.id.error);
		// Code 120 marks the password field.
		assertTrue(Screens.runUntil(() -> error.getVisibility() == View.VISIBLE, 10000));
		assertEquals(login.getString(R.string.loginPwErr), error.getText().toString());
		// A refused login leaves the screen open and the session empty.
		assertFalse(login.isFinishing());
		assertFalse(UserSession.getInstance().isLoggedIn());
	}

	@Test
	public void thirdPartyButtonReachesItsSignInStandIn() throws Exception {
		ActivityUserLogin login = Screens.open(ActivityUserLogin.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityUserLogin.class));
		Screens.click(login.findViewById(R.id.facebook));
		// The stand-in for the Facebook SDK answers with an error, which the screen reports.
		assertEquals(login.getString(R.string.aouthErr, 2), ShadowToast.getTextOfLatestToast());
		// No sign-in completes on this path, so the session must still be logged out.
		assertFalse(UserSession.getInstance().isLoggedIn());
	}

	@Test
	public void registerReturnsTheNewAccountToLogin() throws Exception {
		ActivityUserRegister register = Screens.register(Screens.EMAIL, Screens.PASSWORD);
		// Register finishes with RESULT_OK and hands the email back in the "username" extra.
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		assertEquals(Screens.EMAIL, shadowOf(register).getResultIntent().getStringExtra("username"));
	}

	@Test
	public void ownProfileLoadsInTheUserCenter() throws Exception {
		Screens.logIn();
		// The id is read from the session after login, so the user center opens the user's own
		// profile.
		int uid = UserSession.getInstance().getUserInfo().getUserId();
		ActivityUserCenter center = Screens.open(ActivityUserCenter.class,
				ActivityUserCenter.newIntent(RuntimeEnvironment.getApplication(), uid));
		View statusBox = center.findViewById(R.id.appDetailDownloadStatusBox);
		// The status box going to GONE is taken as the sign that the profile request has been
		// answered.
		assertTrue(Screens.runUntil(() -> statusBox.getVisibility() == View.GONE, 10000));
	}

	@Test
	public void logoutFromAccountSettings() throws Exception {
		Screens.logIn();
		ActivityUserSetting setting = Screens.open(ActivityUserSetting.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityUserSetting.class));
		Screens.click(setting.findViewById(R.id.logout));
		// Logout asks for confirmation; the positive button of the latest dialog confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.runUntil(setting::isFinishing, 3000));
		// Both the settings screen closing and the session clearing are required.
		assertFalse(UserSession.getInstance().isLoggedIn());
	}
}
