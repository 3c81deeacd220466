package cn.elvetro.manga.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.elvetro.manga.logic.NetworkState;

/**
 * Asks before a job uses a network the user may not want to pay for. The job goes on at once on
 * Wi-Fi or another fixed network; on a mobile network, or with none, the user decides.
 */
public class NetworkDialogHelper {
	/** A job that wants Wi-Fi (reading pages). */
	public static final int TYPE_WIFI = 1;
	/** A job that runs on a mobile network when allowed (downloads). */
	public static final int TYPE_MOBILE = 2;

	public interface NetworkCallback {
		/** Allowed on the current network; condition is the lowest network level now accepted. */
		void onAllowed(int type, int param, int condition);

		void onDenied(int type, int param);

		/** The user went to fix the network. */
		void onRetry();
	}

	/**
	 * @param alwaysAsk not read: a mobile network asks each time and Wi-Fi never does (the tips
	 *                  speak of mobile networks only), so there is no choice for it to override
	 */
	public static void checkNetworkAndRun(Activity activity, final int type, final int param,
			boolean alwaysAsk, final NetworkCallback callback) {
		final int level = NetworkState.getInstance().getNetworkType();
		if (level >= NetworkState.NETWORK_OTHER) {
			callback.onAllowed(type, param, level);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.TipsTitle);
		if (level == NetworkState.NETWORK_NONE) {
			builder.setMessage(R.string.networkNoneTips);
			builder.setPositiveButton(R.string.updateWifiConfigBtn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onRetry();
				}
			});
		} else {
			builder.setMessage(type == TYPE_WIFI ? R.string.networkMobileReadTips : R.string.networkMobileDownloadTips);
			builder.setPositiveButton(R.string.networkBtnYes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onAllowed(type, param, level);
				}
			});
		}
		builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.onDenied(type, param);
			}
		});
		builder.setCancelable(false);
		builder.show();
	}
}
