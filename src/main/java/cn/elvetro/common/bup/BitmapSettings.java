/*
 * Holds process-wide bitmap limits for the decoder: a pixel budget worked out once from the build
 * type and screen size, and a pixel format chosen from a user setting and the heap size.
 * setupFromContext must run before decoding, or maxPixels stays 0. BukaBup reads pixelConfig
 * directly when it allocates bitmaps.
 */
package cn.elvetro.common.bup;

import android.content.Context;
import android.graphics.Bitmap;

import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.util.DisplayUtil;

public class BitmapSettings {
	
	public static int maxPixels = 0;
	public static Bitmap.Config pixelConfig = Bitmap.Config.RGB_565;
		
    public static int getMaxPixels() {
    	return maxPixels;
    }

    public static void setupFromContext(Context context) {
    	// Zero means "not yet computed", so later calls keep the first budget, while pixelConfig
    	// is refreshed on every call.
    	if (maxPixels ==0) {
    		maxPixels = computeMaxPixels(context);
    	}
    	
    	BitmapSettings.setHighQuality(SettingsPrefs.getInstance().isOptimizeDisplay(context));
    }
    /**
     * 256*1024*1024 is 268435456 bytes. With less heap than that, or with the setting off, RGB_565
     * is used.
     */
    public static void setHighQuality(boolean enable) {
    	//最大可用内存不小于256M时才使用高质量显示
    	if (enable && Runtime.getRuntime().maxMemory() >= 256*1024*1024) {
    		pixelConfig = Bitmap.Config.ARGB_8888;
    	}else {
    		pixelConfig = Bitmap.Config.RGB_565;
    	}
    }
    
    private static int computeMaxPixels(Context context) {
    	final int HdMaxPixels = 1600*1200;
    	final int FullMaxPixels = 2949120;
    	final int LowMaxPixels = 1260000;
    	final int MiddleMaxPixels = 777600;
    	final int SmallMaxPixels = 600*576;
    	
    	int ret = SmallMaxPixels;
    	if (VersionType.isOfficialVersion()) {
            ret = FullMaxPixels;
    	}else {
	    	// Only the shorter side counts. A 720x1280 screen gives 720, which is above 460 but
	    	// not above 1000, so the budget is LowMaxPixels. A side of 300 or less keeps
	    	// SmallMaxPixels (345600).
	    	int pixels = Math.min(DisplayUtil.getScreenWidth(context),DisplayUtil.getScreenHeight(context));
	    	if(pixels > 1000) {
	    		ret = HdMaxPixels;
	    	}else if (pixels > 460) {
	    		ret = LowMaxPixels;
	    	}else if (pixels > 300) {
	    		ret = MiddleMaxPixels;
	    	}
    	}
    	return ret;
    }
}
