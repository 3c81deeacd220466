/*
 * Replaces LinearLayoutManager's smooth scrolling so that the target item ends with its centre on
 * the RecyclerView's centre, instead of stopping as soon as it is in view. The constructors only
 * pass their arguments through. Each smoothScrollToPosition call builds a new CenterSmoothScroller
 * and starts it.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class CenterLayoutManager extends LinearLayoutManager {
    public CenterLayoutManager(Context context) {
        super(context);
    }

    public CenterLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public CenterLayoutManager(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
    
    // Scrolls so that the target view's center lines up with the parent's center
    private static class CenterSmoothScroller extends LinearSmoothScroller {
        CenterSmoothScroller(Context context) {
            super(context);
        }

        /**
         * snapPreference is ignored, so start, end and any snap preference all give the same
         * centred result. Example: box 0..1000 and view 100..300 give centres 500 and 200, so dt
         * is 300, which moves the view's centre to 500. Integer division truncates odd sizes.
         */
        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd,
                                            int snapPreference) {
            final int boxCenter = boxStart + (boxEnd - boxStart) / 2;
            final int viewCenter = viewStart + (viewEnd - viewStart) / 2;
            return boxCenter - viewCenter;
        }
    }
}
