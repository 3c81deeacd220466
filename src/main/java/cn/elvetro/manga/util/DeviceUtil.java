package cn.elvetro.manga.util;

import android.os.Build;

/**
 * What the storage rules of this Android version allow.
 */
public class DeviceUtil {
	public static boolean isKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * From Android 10 other apps' folders can't be listed, so a folder is typed rather than picked.
	 */
	public static boolean shouldInputPath() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}
}
