package cn.elvetro.manga.util;

import android.os.Build;

/**
 * Facts about the system the app runs on.
 */
public class SystemInfo {
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}
}
