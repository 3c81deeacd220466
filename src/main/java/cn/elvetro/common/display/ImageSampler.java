/*
 * Makes display-dependent choices from the screen's pixel size, its physical inches and whether
 * the device is low end: a resolution tier, a preferred scale bit taken from a bitmask, and an
 * order for three orientation indexes.
 */
package cn.elvetro.common.display;

import android.content.Context;

import cn.elvetro.manga.util.DeviceInfo;
import cn.elvetro.manga.util.DisplayUtil;

public class ImageSampler {

	 
	/**
	 * 获得基本分辨率级别，越往前分辨率越高
	 * @return 0：屏幕不小于5.5英寸且短边不少于700像素，否则为1
	 */
	public static int getScreenTier(Context context) {
		final int BaseTierHeight = 700;
		int tier;
		int pixels = Math.min(DisplayUtil.getScreenHeight(context),DisplayUtil.getScreenWidth(context));
		double inches = DisplayUtil.getScreenInches(context);
		if (inches >= 5.5 && pixels >= BaseTierHeight)
			tier = 0;
		else
			tier = 1;
		return tier;
	}
	
	public static int getScaleBits(Context context,int tier) {
		return getScaleBits(context, tier, 15);
	}

	/**
	 * 获得缩放位置
	 * @param tier 级别 0,1
	 * @param bits 可选缩放位的组合
	 * @return 按优先顺序第一个包含在 bits 中的缩放位，没有则为1
	 */
	public static int getScaleBits(Context context,int tier,int bits) {
		// Low-end devices get 1 whatever the tier or bits.
		if (DeviceInfo.isLowEndDevice()) {
			return 1;
		}
		
		int[][] scaleBits = new int[][]{
				{8,2,1,4},
				{4,2,1},
				{2,1,4},
		};
		int[] order;
		// Any tier other than 1, not just 0, goes on to the short-side check: 1000 pixels or more
		// uses {8,2,1,4}, otherwise {2,1,4}.
		if (tier == 1) {
			order = scaleBits[1];
		} else {
			int pixels = Math.min(DisplayUtil.getScreenHeight(context),DisplayUtil.getScreenWidth(context));
			final int BaseTierHeight = 1000;
			if (pixels >= BaseTierHeight)
				order = scaleBits[0];
			else
				order = scaleBits[2];
		}
	
		int ret = 1;
		// Returns the first listed bit that is set in bits. For example, tier 0 on a 1080-wide
		// screen with bits 6 skips 8 and returns 2. If nothing matches, the result stays 1.
		for(int bit:order) {
			if ((bits&bit) == bit) {
				ret = bit;
				break;
			}
		}
		
		return ret;
	}
	
	public static int[] getOrientationOrder(Context context,int orientation) {

		int pixels = Math.min(DisplayUtil.getScreenHeight(context),DisplayUtil.getScreenWidth(context));
		// A short side above 1000 counts as large only on devices that are not low end.
		boolean isLargeScreen =  pixels > 1000 && !DeviceInfo.isLowEndDevice();
		int[] order;
		if (orientation == 0) {
			if (isLargeScreen) {
				order = new int[]{2,1,0};
			}else{
				order = new int[]{1,2,0};
			}
		}else{
			if (isLargeScreen) {
				order = new int[]{1,0,2};
			}else{
				order = new int[]{0,1,2};
			}
		}
		return order;
	}
}
