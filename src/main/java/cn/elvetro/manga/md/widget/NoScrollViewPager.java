/*
 * A ViewPager whose swipe paging can be switched off with setScrollable; programmatic page changes
 * stay possible.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoScrollViewPager extends ViewPager {
    //true:可以滑动
    //false:不能滑动
    private boolean scrollable = true;

    public boolean isScrollable() {
        return scrollable;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //重写 onInterceptTouchEvent 和 onTouchEvent 方法

    /**
     * true  --  继续执行super方法
     * false --  不执行super方法，即表示不滑动
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean isIntercept = false;
        if (isScrollable()) {
            isIntercept = super.onInterceptTouchEvent(ev);
        }
        // When paging is off, returning false lets touches go on to the page's children.
        return isIntercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean onTouchEvent = true;
        if (isScrollable()) {
            onTouchEvent = super.onTouchEvent(ev);
        }
        // When paging is off, the event is reported as handled without reaching ViewPager, so a
        // drag never moves the pages.
        return onTouchEvent;
    }
}
