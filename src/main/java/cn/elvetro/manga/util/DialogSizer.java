/*
 * Computes dialog sizes in pixels from the current display: a width capped on large screens, and a
 * width-height pair kept at a 1:1.4 ratio.
 */
package cn.elvetro.manga.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DialogSizer {
    public static int getAdaptiveWidth(Context context, int maxWidth) {
        DisplayMetrics metrics = DisplayUtil.getDisplayMetrics(context);

        int maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
        int minSize = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Screens that fail the size test below get the full shorter side.
        int adaptiveWidth = minSize;

        int halfOfMinSize = minSize / 2;

        double inchesOfDevice = DisplayUtil.getScreenInches(context);
        if (inchesOfDevice > 6.5 && maxSize > 1000) {
            int maxSpecifiedWidth = DisplayUtil.dipToPx(maxWidth, context);

            // Half the shorter side replaces the requested width when that width would reach the
            // full width or fall below half. On 1600x2560, 300 dp at density 2 is 600 px, which is
            // under 800, so 800 is used.
            if (maxSpecifiedWidth >= metrics.widthPixels) {
                maxSpecifiedWidth = halfOfMinSize;
            } else if (maxSpecifiedWidth < halfOfMinSize) {
                maxSpecifiedWidth = halfOfMinSize;
            }

            adaptiveWidth = maxSpecifiedWidth;
        }

        return adaptiveWidth;
    }

    public static IntPair getDialogSize(Context ctx, int minWidth) {
        Resources res = ctx.getResources();
        boolean isLandscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        int screenWidth;
        if(isLandscape) {
            int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = Resources.getSystem().getDimensionPixelSize(resourceId);
            // In landscape the screen height is the shorter side, and the status bar height is
            // subtracted from it.
            screenWidth = DisplayUtil.getScreenHeight(ctx) - statusBarHeight;
        } else {
            screenWidth = DisplayUtil.getScreenWidth(ctx);
            if(minWidth > 0) {
                int minSpecifiedWidth = DisplayUtil.dipToPx(minWidth, ctx);
                if(screenWidth < minSpecifiedWidth) {
                    screenWidth = minSpecifiedWidth;
                }
            }
        }

        screenWidth = (int)(screenWidth * 0.8F);
        int screenHeight = (int)(screenWidth * 1.4F);

        IntPair result = new IntPair();
        // Portrait width 1080 gives 864 and 1209. In landscape, height 1080 minus a 63 px bar
        // gives 813 and 1138, with the larger value placed first.
        result.first = isLandscape ? screenHeight : screenWidth;
        result.second = isLandscape ? screenWidth : screenHeight;
        return result;
    }
}
