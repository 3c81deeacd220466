/*
 * Static display helpers for dp and sp to pixel conversion, screen size in pixels and inches, and
 * size-class checks. The public density and screen-size fields act as a cache. initDisplay fills
 * it from the resources' metrics, and every getDisplayMetrics call overwrites it from the default
 * display, so any helper that calls getDisplayMetrics refreshes it.
 */
package cn.elvetro.manga.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

public class DisplayUtil {
	/**
	 * 密度
	 */
	public static float density;
	
	/**
	 * 密度 DPI
	 */
	public static int densityDpi;
	
	/**
	 * 屏幕宽度（像素）
	 */
	public static int screenWidthPx;
	
	/**
	 * 屏幕高度（像素）
	 */
	public static int screenHeightPx;
	
	/**
	 * 分辨率宽度-小（240）
	 */
	public static int tierWidthSmall = 240;
	
	/**
	 * 分辨率宽度-中（320）
	 */
	public static int tierWidthMedium = 320;
	
	/**
	 * 分辨率宽度-大（480）
	 */
	public static int tierWidthLarge = 480;
	
	/**
	 * 分辨率宽度-高（720）
	 */
	public static int tierWidthHd = 720;
	
	/**
	 * 分辨率宽度-超高（1080）
	 */
	public static int tierWidthFullHd = 1080;
	
	/**
	 * 2k（1440）
	 */
	public static int tierWidthQuadHd = 1440;
	
	/**
	 * 平板尺寸阈值
	 */
	public static double tabletInchThreshold = 6.5;
	
	/**
	 * 根据dip值计算像素值
	 * 
	 * @param dip
	 * @return
	 */
	public static int dipToPx(float dip, Context context) {
		// Converts with the current display metrics and rounds to the nearest pixel; 16 dp at
		// density 2 gives 32.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getDisplayMetrics(context)));
	}

	/**
	 * 初始化屏幕设置
	 * 
	 * @param context
	 */
	public static void initDisplay(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		density = dm.density;
		densityDpi = dm.densityDpi;
		screenWidthPx = dm.widthPixels;
		screenHeightPx = dm.heightPixels;
	}
	
	
	/**
	 * 根据sp计算像素值
	 * 
	 * @param sp
	 * @param context
	 * @return
	 */
	public static int spToPx(float sp, Context context) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getDisplayMetrics(context)));
	}

	/**
	 * 获取屏幕宽度
	 * 
	 * @param context
	 * @return
	 */
	public static int getScreenWidth(Context context) {
		// Width and height follow the current orientation, so they swap when the device rotates.
		return getWindowManager(context).getDefaultDisplay().getWidth();
	}

	/**
	 * 获取屏幕高度
	 * 
	 * @param context
	 * @return
	 */
	public static int getScreenHeight(Context context) {
		return getWindowManager(context).getDefaultDisplay().getHeight();
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager(context).getDefaultDisplay().getMetrics(metric);
		
		density = metric.density;
		densityDpi = metric.densityDpi;
		screenWidthPx = metric.widthPixels;
		screenHeightPx = metric.heightPixels;
		
		return metric;
	}

	public static double getScreenInches(Context ctx){
		DisplayMetrics metrics = DisplayUtil.getDisplayMetrics(ctx);
		// Physical size per axis is pixels over dots per inch. For example, 1080x1920 at 480 dpi
		// is 2.25 by 4 inches, a diagonal of about 4.59.
		double inchesWidth = metrics.widthPixels / metrics.xdpi;
		double inchesHeight = metrics.heightPixels / metrics.ydpi;
		return Math.sqrt(Math.pow(inchesWidth, 2) + Math.pow(inchesHeight, 2));
	}

	public static boolean isLargeScreen(Context ctx) {
		double inches = getScreenInches(ctx);
		// True above 6.9 inches, or from 4.69 inches when the shorter side has at least 700 px;
		// the 4.59-inch example above fails both.
		if(inches > 6.9f || (inches >= 4.69f && Math.min(DisplayUtil.getScreenHeight(ctx), DisplayUtil.getScreenWidth(ctx)) >= 700)) {
			return true;
		}
		return false;
	}

	/**
	 * Needs at least 6.5 inches and a current width above 1070 px, so the result can change with
	 * orientation.
	 */
	public static boolean isTablet(Context ctx){
		return getScreenInches(ctx) >= tabletInchThreshold &&
				getScreenWidth(ctx) > tierWidthFullHd-10;
	}

	private static WindowManager getWindowManager(Context context) {
		return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

}
