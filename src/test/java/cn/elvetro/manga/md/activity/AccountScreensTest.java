package cn.elvetro.manga.md.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.elvetro.manga.logic.UserSession2;
import cn.elvetro.wbk.ui.R;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The account screens as the app opens them: login with the app's own account (and a wrong
 * password refused), register, and logout from the account settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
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
	public void ownAccountLogsIn() throws Exception {
		Screens.logInAsEditor();
		assertTrue(UserSession2.getInstance().isLoggedIn());
		assertEquals(1, UserSession2.getInstance().getUserInfo().getUserId());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		ActivityUserLogin login = Screens.typeAndLogin("editor", "not-the-password");
		TextView error = login.findViewById(R.id.error);
		assertTrue(Screens.runUntil(() -> error.getVisibility() == View.VISIBLE, 10000));
		assertEquals(login.getString(R.string.loginPwErr), error.getText().toString());
		assertFalse(login.isFinishing());
		assertFalse(UserSession2.getInstance().isLoggedIn());
	}

	@Test
	public void registerReturnsTheNewAccountToLogin() throws Exception {
		ActivityUserRegister register = Screens.open(ActivityUserRegister.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityUserRegister.class));
		View form = register.getFragmentManager().findFragmentByTag("register").getView();
		((EditText) form.findViewById(R.id.username)).setText("reader@example.com");
		((EditText) form.findViewById(R.id.password)).setText("reader-pass");
		((EditText) form.findViewById(R.id.password2)).setText("reader-pass");
		form.findViewById(R.id.regBtn).performClick();
		assertTrue(Screens.runUntil(register::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		assertEquals("reader@example.com", shadowOf(register).getResultIntent().getStringExtra("username"));
	}

	@Test
	public void logoutFromAccountSettings() throws Exception {
		Screens.logInAsEditor();
		ActivityUserSetting setting = Screens.open(ActivityUserSetting.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityUserSetting.class));
		setting.findViewById(R.id.logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.runUntil(setting::isFinishing, 3000));
		assertFalse(UserSession2.getInstance().isLoggedIn());
	}
}
