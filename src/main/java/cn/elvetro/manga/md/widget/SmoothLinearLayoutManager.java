/*
 * Adds scrollToPositionSmoothly to LinearLayoutManager. It builds a one-off LinearSmoothScroller
 * whose speed the caller chooses and which aligns the target item to the start. The optional
 * callback hears the scroll's start, each seek step and the stop.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

/***
 * This would make your smooth scroller for bettor user experience when scrolling to the position
 * you choose
 */
public class SmoothLinearLayoutManager extends LinearLayoutManager {

    /**
     * onTargetFound is invoked from onSeekTargetStep, that is, on each step taken while the target
     * view is not yet laid out, with that step's dx and dy.
     */
    public interface ScrollCallback{
        void onStart();
        void onTargetFound(int dx, int dy);
        void onStop();
    }

    public SmoothLinearLayoutManager(Context context) {
        super(context);
    }

    public SmoothLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public SmoothLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void scrollToPositionSmoothly(RecyclerView recyclerView, int position, final float speed, final ScrollCallback callback){
        LinearSmoothScroller scroller
                = new LinearSmoothScroller(recyclerView.getContext()){
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // speed is taken as milliseconds per density-independent pixel, and dividing by
                // density gives milliseconds per physical pixel. For example, speed 0.5 on a
                // density-3 screen gives about 0.167 ms per pixel. Larger values scroll more
                // slowly.
                return speed / displayMetrics.density;
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Delegating to the manager lets the scroll direction account for its orientation
                // and reverseLayout.
                return SmoothLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected int getVerticalSnapPreference() {
                // SNAP_TO_START lines the target's top up with the list's top in a vertical
                // scroll.
                return SNAP_TO_START;
            }

            @Override
            protected void onStart() {
                // Each callback runs after the base class has handled the same event.
                super.onStart();

                if(callback != null){
                    callback.onStart();
                }
            }

            @Override
            protected void onSeekTargetStep(int dx, int dy, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
                super.onSeekTargetStep(dx, dy, state, action);

                if(callback != null){
                    callback.onTargetFound(dx, dy);
                }
            }

            @Override
            protected void onStop() {
                super.onStop();

                if(callback != null){
                    callback.onStop();
                }
            }
        };

        // The target position has to be set before startSmoothScroll, which uses it to begin
        // seeking. recyclerView only supplies the context.
        scroller.setTargetPosition(position);

        startSmoothScroll(scroller);
    }
}
