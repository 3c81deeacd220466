/*
 * Drives the network check with a faked active network: on Wi-Fi the callback is told allowed at
 * once, while on LTE a dialog appears and its buttons lead to denied or allowed. Each callback
 * appends a token to one shared log, so every assertion checks the full order of calls made so
 * far.
 */
package cn.elvetro.manga.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.elvetro.manga.logic.NetworkState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A job that uses the network runs at once on Wi-Fi and asks first on a mobile network; the
 * answer decides whether it runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkDialogHelperTest {
	/**
	 * Tokens end in a space, so "denied:5 allowed:6:..." reads as two calls in the order they
	 * came.
	 */
	private final StringBuilder calls = new StringBuilder();

	private final NetworkDialogHelper.NetworkCallback callback = new NetworkDialogHelper.NetworkCallback() {
		@Override
		public void onAllowed(int type, int param, int condition) {
			calls.append("allowed:").append(param).append(':').append(condition).append(' ');
		}

		@Override
		public void onDenied(int type, int param) {
			calls.append("denied:").append(param).append(' ');
		}

		@Override
		public void onRetry() {
			calls.append("retry ");
		}
	};

	/**
	 * NetworkState is initialised again after the active network is set, so the check reads this
	 * type and subtype.
	 */
	private void connect(int type, int subtype) {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
		NetworkState.getInstance().init(app);
	}

	@Test
	public void wifiRunsAtOnce() {
		connect(ConnectivityManager.TYPE_WIFI, 0);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// No dialog on Wi-Fi: the callback has already run when the call returns, with param 7 and
		// the Wi-Fi condition.
		NetworkDialogHelper.checkNetworkAndRun(activity, NetworkDialogHelper.TYPE_WIFI, 7, false, callback);
		assertEquals("allowed:7:" + NetworkState.NETWORK_WIFI + " ", calls.toString());
	}

	@Test
	public void mobileAsksAndFollowsTheAnswer() {
		connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		NetworkDialogHelper.checkNetworkAndRun(activity, NetworkDialogHelper.TYPE_MOBILE, 5, false, callback);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		// Until the dialog is answered, no callback has run.
		assertEquals("", calls.toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper lets any work the button click posted run before the log is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("denied:5 ", calls.toString());

		// The log is not cleared, so the second answer is appended after the first; the LTE
		// subtype gives the 4G condition.
		NetworkDialogHelper.checkNetworkAndRun(activity, NetworkDialogHelper.TYPE_MOBILE, 6, false, callback);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("denied:5 allowed:6:" + NetworkState.NETWORK_4G + " ", calls.toString());
	}
}
