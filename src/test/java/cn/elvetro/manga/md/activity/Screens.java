package cn.elvetro.manga.md.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.elvetro.wbk.ui.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Opens a screen with the intent the app builds for it and runs the main looper while its
 * background requests to the server replacement finish.
 */
final class Screens {
	private Screens() {
	}

	/** An explicit intent for a screen of the app. */
	static Intent intent(Class<?> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), cls);
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// On a device the screen being shown is the top of the app's task; the screens ask for it.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), cls);
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Taps a view and lets the main looper run what the tap posted (ButterKnife's click guard
	 * re-arms itself through a posted runnable).
	 */
	static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the looper until the condition holds or the time is up; returns the condition. */
	static boolean runUntil(Callable<Boolean> condition, long maxMillis) throws Exception {
		long end = System.currentTimeMillis() + maxMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		return condition.call();
	}

	static ActivityUserLogin typeAndLogin(String name, String password) {
		ActivityUserLogin login = Screens.open(ActivityUserLogin.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityUserLogin.class));
		((EditText) login.findViewById(R.id.user_name)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText(password);
		click(login.findViewById(R.id.login));
		return login;
	}

	static final String EMAIL = "reader@example.com";
	static final String PASSWORD = "reader-pass";

	/** Registers an account through the register screen; returns the screen. */
	static ActivityUserRegister register(String email, String password) throws Exception {
		ActivityUserRegister register = open(ActivityUserRegister.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityUserRegister.class));
		View form = register.getFragmentManager().findFragmentByTag("register").getView();
		((EditText) form.findViewById(R.id.username)).setText(email);
		((EditText) form.findViewById(R.id.password)).setText(password);
		((EditText) form.findViewById(R.id.password2)).setText(password);
		click(form.findViewById(R.id.regBtn));
		assertTrue(runUntil(register::isFinishing, 10000));
		return register;
	}

	/** A dialog other than the progress one is showing. */
	static boolean questionShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
	}

	/** Registers an account and logs in with it through the login screen. */
	static void logIn() throws Exception {
		register(EMAIL, PASSWORD);
		final ActivityUserLogin login = typeAndLogin(EMAIL, PASSWORD);
		assertTrue(runUntil(() -> login.isFinishing() || questionShown(), 10000));
		if (!login.isFinishing()) {
			// An account seen before is asked whether to keep the local favourites.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((CheckBox) dialog.findViewById(R.id.check)).setChecked(true);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		assertTrue(runUntil(login::isFinishing, 5000));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	/** The first shown view under root whose text is text, or null. */
	static View findByText(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = findByText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
