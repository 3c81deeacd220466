/*
 * Turns touches on this view into vertical-scroll and single-tap callbacks for video controls.
 * Every touch event goes to a GestureDetector that reports to the inner GestureHandler, which
 * forwards to the VideoGestureListener if one is set. Vertical scrolls go to onLeftScroll or
 * onRightScroll by whether the gesture began left or right of half the screen width, which the
 * view caches and refreshes when the width in dp changes.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class VideoGestureDetectorView extends View {

    public interface VideoGestureListener {
        boolean onLeftScroll(float distance);

        boolean onRightScroll(float distance);

        boolean onSingleTap();
    }

    private GestureHandler gestureHandler = new GestureHandler();
    private GestureDetector gestureDetector;
    private VideoGestureListener gestureListener;
    /**
     * Full display width in pixels, not this view's width, used for the left/right split.
     */
    private int screenWidth;
    /**
     * Kept only to detect width changes in onConfigurationChanged.
     */
    private int screenWidthDp;

    public VideoGestureDetectorView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initScreenMetrics();
    }

    public VideoGestureDetectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScreenMetrics();
    }

    public VideoGestureDetectorView(Context context) {
        super(context);
        initScreenMetrics();
    }

    /**
     * Shared by all constructors; the detector is created here, so every constructor must call it
     * before touch events arrive.
     */
    private void initScreenMetrics() {
        screenWidthDp = getResources().getConfiguration().screenWidthDp;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        gestureDetector = new GestureDetector(getContext(), gestureHandler);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rotation or resizing changes screenWidthDp, so the pixel width is re-read only then.
        if (newConfig.screenWidthDp != screenWidthDp) {
            screenWidth = getResources().getDisplayMetrics().widthPixels;
            screenWidthDp = newConfig.screenWidthDp;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void setVideoGestureListener(VideoGestureListener listener) {
        this.gestureListener = listener;
    }

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true for the down event lets the detector see the rest of the gesture;
         * otherwise scroll and tap callbacks would not fire.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        /**
         * distanceY is the previous minus the current Y, so it is positive when the finger moves
         * up; on a 1080-pixel screen a gesture starting at x 300 goes to onLeftScroll and one at x
         * 600 to onRightScroll.
         */
        @Override
        public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent,
                float distanceX, float distanceY) {
            // Moves that are mostly horizontal are ignored; an exact tie counts as vertical.
            if (gestureListener == null || Math.abs(distanceX) > Math.abs(distanceY)) {
                return false;
            }

            // Vertical scrolls are split by the half of the screen they start in
            return downEvent.getX() < screenWidth/2 ? gestureListener.onLeftScroll(distanceY)
                    :gestureListener.onRightScroll(distanceY);
        }

        /**
         * Fires only once the detector rules out a double tap, so it comes slightly after the
         * finger lifts.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return gestureListener != null ? gestureListener.onSingleTap() : false;
        }

    }
}
