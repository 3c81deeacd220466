package cn.elvetro.manga.md.image;

import android.os.SystemClock;

/**
 * Tells a tap that follows the previous one too closely (a double tap on a button that opens a
 * screen).
 */
public class ClickThrottle {
	private static final long MIN_INTERVAL_MS = 500;
	private static long lastClickTime;

	/** True when the last accepted tap was less than 500 ms ago; otherwise the tap is recorded. */
	public static synchronized boolean isRapidClick() {
		long now = SystemClock.elapsedRealtime();
		if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL_MS) {
			return true;
		}
		lastClickTime = now;
		return false;
	}
}
