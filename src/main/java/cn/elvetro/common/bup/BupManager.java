package cn.elvetro.common.bup;

import android.content.Context;

/**
 * Sets up the picture decoder's limits for this device once the application starts.
 */
public class BupManager {

	public static void init(Context context) {
		BitmapSettings.setupFromContext(context);
	}
}
