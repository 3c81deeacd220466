// Stand-in for Android-PullToRefresh's OverscrollHelper (not served by any registry): when a fling
// runs past the wrapped view's edge, the pull-to-refresh view shows the overscroll by moving its
// content, and puts it back once the view is in range again.
package com.handmark.pulltorefresh.library;

public final class OverscrollHelper {
    public static void overScrollBy(PullToRefreshBase<?> view, int deltaX, int scrollX, int deltaY, int scrollY,
            boolean isTouchEvent) {
        boolean vertical = view.getPullToRefreshScrollDirection() == PullToRefreshBase.Orientation.VERTICAL;
        int delta = vertical ? deltaY : deltaX;
        int scroll = vertical ? scrollY : scrollX;
        int current = vertical ? view.getScrollY() : view.getScrollX();
        PullToRefreshBase.Mode mode = view.getMode();
        if (view.isRefreshing() || !mode.permitsPullToRefresh()) {
            return;
        }
        if (!isTouchEvent && delta != 0) {
            int newScroll = delta + scroll;
            if ((newScroll < 0 && mode == PullToRefreshBase.Mode.PULL_FROM_START)
                    || (newScroll > 0 && mode == PullToRefreshBase.Mode.PULL_FROM_END)) {
                view.setState(PullToRefreshBase.State.OVERSCROLLING);
                view.setHeaderScroll(current + newScroll);
            } else if (newScroll == 0) {
                view.setState(PullToRefreshBase.State.RESET);
            }
        } else if (isTouchEvent && view.getState() == PullToRefreshBase.State.OVERSCROLLING) {
            view.setState(PullToRefreshBase.State.RESET);
        }
    }
}
