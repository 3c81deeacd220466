package cn.elvetro.manga.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

/**
 * Facts about the device that decide how the app talks to the servers and draws.
 */
public class DeviceInfo {
	public static boolean isKitKatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Apps can't read the IMEI from Android 10 on; the device id then comes from the MAC address or
	 * a random id (DeviceId).
	 */
	public static String getImei() {
		return "";
	}

	/**
	 * The old index format (req2.php) is for systems before Android 4.0 only.
	 */
	public static boolean isLegacyMode() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isPad() {
		Configuration config = Resources.getSystem().getConfiguration();
		return config.smallestScreenWidthDp >= 600;
	}

	/**
	 * A heap of 64 MB or less: pictures are decoded at their smallest size.
	 */
	public static boolean isLowEndDevice() {
		return Runtime.getRuntime().maxMemory() <= 64L * 1024 * 1024;
	}

	/**
	 * The automatic-brightness tip needs the system's brightness mode, which TV boxes lack.
	 */
	public static boolean isTipsDisabled() {
		return (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
				== Configuration.UI_MODE_TYPE_TELEVISION;
	}
}
