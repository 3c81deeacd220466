/*
 * A WebView that takes part in nested scrolling as a child, so a scrolling parent can take
 * vertical movement before and after the page scrolls. Each NestedScrollingChild method hands off
 * to a NestedScrollingChildHelper. onTouchEvent starts a vertical nested scroll on down, splits
 * each move between the parent and the WebView, and stops the nested scroll on pointer-down, up or
 * cancel.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    private NestedScrollingChildHelper childHelper;
    private int lastMotionY;
    private int nestedOffsetY;
    /**
     * Both arrays are reused across moves and filled by the helper's dispatch calls.
     */
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];

    public NestedScrollWebView(Context context) {
        super(context);
        initHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initHelper();
    }

    private void initHelper() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;
        // vtev is a copy that can be shifted by what the parent took without changing the original
        // event. It is recycled before returning.
        MotionEvent vtev = MotionEvent.obtain(event);
        final int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            // nestedOffsetY collects how far the view moved in the window during one gesture, so
            // it starts over on each down.
            nestedOffsetY = 0;
        }
        int eventY = (int) event.getY();
        // eventY was read before this shift, so lastMotionY and deltaY use the raw position.
        event.offsetLocation(0, nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                lastMotionY = eventY;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // A positive deltaY means the finger moved up and the content should scroll down.
                int deltaY = lastMotionY - eventY;
                // Given the parameter order of dispatchNestedPreScroll, scrollOffset receives the
                // amount the parent consumed and scrollConsumed receives the view's shift in the
                // window.
                if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
                    deltaY -= scrollOffset[1];
                    vtev.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }
                int oldY = getScrollY();
                // The page's own scroll is only bounded at the top. Example: oldY 10 and deltaY
                // -30 give newScrollY 0 and dyConsumed -10, so -20 is passed to the parent as
                // unconsumed.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;

                lastMotionY = eventY - scrollConsumed[1];

                if (dispatchNestedScroll(0, dyConsumed, 0, deltaY - dyConsumed, scrollConsumed)) {
                    lastMotionY -= scrollConsumed[1];
                    vtev.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }

                // The move reaches WebView only when the parent neither consumed anything nor
                // moved the view, so page and parent never scroll on the same move.
                if (scrollOffset[1] == 0 && scrollConsumed[1] == 0) {
                    returnValue = super.onTouchEvent(vtev);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Any action not listed, such as pointer-up, returns false without reaching
                // WebView.
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
        }
        vtev.recycle();
        return returnValue;
    }

}
