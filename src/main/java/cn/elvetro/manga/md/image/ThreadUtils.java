/*
 * Posts runnables to the main thread's looper, either at once or after a delay, and can be called
 * from any thread.
 */
package cn.elvetro.manga.md.image;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
	public static void runOnMainThread(Runnable runnable) {
		// A new Handler on the main looper is created on every call; posting only queues the
		// runnable, so the method returns before it runs.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(runnable);
	}

	public static void runOnMainThreadDelayed(Runnable runnable, long deleyMillis) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(runnable, deleyMillis);
	}
}
