/*
 * Callback that SwipeBackHelper calls on an activity implementing it when its swipe layout reports
 * a swipe back.
 */
package cn.elvetro.manga.ui;

public interface SwipeBackCallback {

    void onSwipeBack();
}
