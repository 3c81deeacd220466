// Stand-in for Android-PullToRefresh's PullToRefreshAdapterViewBase (not served by any registry): a
// pull-to-refresh wrapper of a list or grid (an AbsListView), ready to pull when its first or last
// item is fully shown, with an empty view shown over the list.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Adapter;

import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;

public abstract class PullToRefreshAdapterViewBase<T extends View> extends PullToRefreshBase<T> {

    public PullToRefreshAdapterViewBase(Context context) {
        super(context);
    }

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshAdapterViewBase(Context context, Mode mode) {
        super(context, mode);
    }

    public PullToRefreshAdapterViewBase(Context context, Mode mode, AnimationStyle animStyle) {
        super(context, mode, animStyle);
    }

    private AbsListView list() {
        return (AbsListView) mRefreshableView;
    }

    public final void setEmptyView(View newEmptyView) {
        if (newEmptyView != null) {
            newEmptyView.setClickable(true);
            ViewParent parent = newEmptyView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(newEmptyView);
            }
            // The library adds the empty view with FrameLayout params built from the empty view's
            // own layout params, but this stub always uses MATCH_PARENT for both sides.
            getRefreshableViewWrapper().addView(newEmptyView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        if (mRefreshableView instanceof EmptyViewMethodAccessor) {
            ((EmptyViewMethodAccessor) mRefreshableView).setEmptyViewInternal(newEmptyView);
        } else {
            list().setEmptyView(newEmptyView);
        }
    }

    @Override
    protected boolean isReadyForPullStart() {
        Adapter adapter = list().getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        if (list().getFirstVisiblePosition() <= 1) {
            View first = list().getChildAt(0);
            if (first != null) {
                return first.getTop() >= 0;
            }
        }
        return false;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        Adapter adapter = list().getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        int lastItemPosition = list().getCount() - 1;
        int lastVisiblePosition = list().getLastVisiblePosition();
        if (lastVisiblePosition >= lastItemPosition - 1) {
            View last = list().getChildAt(lastVisiblePosition - list().getFirstVisiblePosition());
            if (last != null) {
                return last.getBottom() <= list().getHeight();
            }
        }
        return false;
    }
}
