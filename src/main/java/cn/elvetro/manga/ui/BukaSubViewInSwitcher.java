/*
 * Abstract RelativeLayout for one page of a switcher. Subclasses set the page index, show, clear
 * and recycle a bitmap, report whether the image is ready, and control interaction and double-tap
 * enlarging. Both scroll checks return false by default, so a page that scrolls has to override
 * them.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

abstract class BukaSubViewInSwitcher extends RelativeLayout {

    public BukaSubViewInSwitcher(Context context) {
        super(context);
    }

    public BukaSubViewInSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BukaSubViewInSwitcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract void setPageIndex(int index);

    public abstract void showBitmap(Bitmap bitmap, Rect rect);

    public abstract void setInteractive(boolean enabled);

    public abstract void clearImage();

    public abstract void recycle();

    public abstract boolean isImageReady();

    public boolean canScrollHorizontally() {
        return false;
    }

    public boolean canScrollVertically() {
        return false;
    }

    public abstract Bitmap getBitmap();

    public abstract void setDoubleTapToEnlarge(boolean enable);
}
