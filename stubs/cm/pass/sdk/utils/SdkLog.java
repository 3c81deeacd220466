// Stand-in for China Mobile UMC sign-in SDK's SdkLog (not served by any registry): writes to logcat.
package cm.pass.sdk.utils;

import android.util.Log;

public class SdkLog {
	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}
}
