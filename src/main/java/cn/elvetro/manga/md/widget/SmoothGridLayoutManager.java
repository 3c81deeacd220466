/*
 * Passes each constructor straight to GridLayoutManager and adds no behaviour of its own. Items
 * are laid out exactly as the support library's grid manager does, with the span count and
 * orientation coming from whichever constructor the caller uses.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

public class SmoothGridLayoutManager extends GridLayoutManager {

    public SmoothGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public SmoothGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public SmoothGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
