/*
 * Reports whether an active network exists and is connected, using the ConnectivityManager system
 * service.
 */
package cn.elvetro.manga.md.image;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connection state.
 */
public class NetworkUtil {
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the result is null, which is read as offline.
		return info != null && info.isConnected();
	}
}
