/*
 * Sets the status bar colour and its light-text flag where the running Android version supports
 * them, and reads the system bar heights and the full screen size in pixels.
 */
package cn.elvetro.manga.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar colour and text tint, and the screen size.
 */
public class StatusBarUtils {

	public static void setStatusBarColor(Activity activity, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();
			// The window paints the status bar colour only when it draws the system bar
			// backgrounds itself.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(color);
		}
	}

	/**
	 * Dark status bar text (for a light status bar). Returns whether the system supports it.
	 */
	public static boolean setDarkStatusBar(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		View decor = activity.getWindow().getDecorView();
		// OR-ing into the current flags keeps the other system UI settings. clearDarkStatusBar
		// removes only this bit in the same way.
		decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		return true;
	}

	public static boolean clearDarkStatusBar(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		View decor = activity.getWindow().getDecorView();
		decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		return true;
	}

	public static int getStatusBarHeight(Context context) {
		return dimenByName(context, "status_bar_height");
	}

	public static int getNavigationBarHeight(Context context) {
		return dimenByName(context, "navigation_bar_height");
	}

	private static int dimenByName(Context context, String name) {
		// getIdentifier gives 0 when the platform has no such dimension, and then the height is 0.
		int id = context.getResources().getIdentifier(name, "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * The full screen size in pixels: first is the width, second the height.
	 */
	public static IntPair getScreenSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		// From Android 4.2 the real metrics include the system bars. Earlier versions offer only
		// getMetrics, whose size can leave them out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			wm.getDefaultDisplay().getRealMetrics(dm);
		} else {
			wm.getDefaultDisplay().getMetrics(dm);
		}
		return new IntPair(dm.widthPixels, dm.heightPixels);
	}
}
