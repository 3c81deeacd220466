// Stand-in for Android-PullToRefresh's PullToRefreshBase (chrisbanes; not served by any registry).
// A layout that wraps a scrolling view: when that view is at its start (or end) and the user drags
// further, the content follows the finger; released past a threshold, the refresh listener is
// called and the view stays "refreshing" until onRefreshComplete. The mode says which ends may pull.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    static final float FRICTION = 2.0f;
    static final int REFRESH_THRESHOLD_DP = 64;

    public enum Mode {
        /**
         * This stub has no BOTH or MANUAL_REFRESH_ONLY mode, both of which the library offers.
         */
        DISABLED, PULL_FROM_START, PULL_FROM_END;

        boolean permitsPullToRefresh() {
            return this != DISABLED;
        }
    }

    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

    public enum AnimationStyle {
        ROTATE, FLIP
    }

    enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, OVERSCROLLING
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    T mRefreshableView;
    private FrameLayout mRefreshableViewWrapper;
    private Mode mMode = Mode.PULL_FROM_START;
    private State mState = State.RESET;
    private OnRefreshListener2<T> mOnRefreshListener2;
    private int mTouchSlop;
    private int mRefreshThreshold;
    private float mInitialMotion;
    private float mLastMotion;
    private float mLastMotionOpposite;
    private boolean mIsBeingDragged;

    public PullToRefreshBase(Context context) {
        super(context);
        init(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PullToRefreshBase(Context context, Mode mode) {
        super(context);
        mMode = mode;
        init(context, null);
    }

    public PullToRefreshBase(Context context, Mode mode, AnimationStyle animStyle) {
        // The animation style is dropped here; the library uses it to pick the header and footer
        // loading layouts, which this stub never creates.
        this(context, mode);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(isVertical() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshThreshold = (int) (REFRESH_THRESHOLD_DP * context.getResources().getDisplayMetrics().density);
        mRefreshableView = createRefreshableView(context, attrs);
        mRefreshableViewWrapper = new FrameLayout(context);
        mRefreshableViewWrapper.addView(mRefreshableView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mRefreshableViewWrapper, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public abstract Orientation getPullToRefreshScrollDirection();

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    protected FrameLayout getRefreshableViewWrapper() {
        return mRefreshableViewWrapper;
    }

    public final Mode getMode() {
        return mMode;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
    }

    public final boolean isRefreshing() {
        return mState == State.REFRESHING;
    }

    public final void onRefreshComplete() {
        if (isRefreshing()) {
            setState(State.RESET);
        }
    }

    final State getState() {
        return mState;
    }

    final void setState(State state) {
        mState = state;
        if (state == State.RESET) {
            mIsBeingDragged = false;
            setHeaderScroll(0);
        } else if (state == State.REFRESHING) {
            // The library scrolls to show its loading header during a refresh, and animates back
            // to zero on RESET; this stub jumps to zero in both cases.
            setHeaderScroll(0);
            if (mOnRefreshListener2 != null) {
                if (mMode == Mode.PULL_FROM_START) {
                    mOnRefreshListener2.onPullDownToRefresh(this);
                } else {
                    mOnRefreshListener2.onPullUpToRefresh(this);
                }
            }
        }
    }

    /** Moves the content by value pixels along the pull direction (negative: pulled from the start). */
    final void setHeaderScroll(int value) {
        // The library clamps the value to its maximum pull distance; this stub scrolls by any
        // value it is given.
        if (isVertical()) {
            scrollTo(0, value);
        } else {
            scrollTo(value, 0);
        }
    }

    private boolean isVertical() {
        return getPullToRefreshScrollDirection() == Orientation.VERTICAL;
    }

    private boolean isReadyForPull() {
        return mMode == Mode.PULL_FROM_START ? isReadyForPullStart()
                : mMode == Mode.PULL_FROM_END && isReadyForPullEnd();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mMode.permitsPullToRefresh()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
            return true;
        }
        float motion = isVertical() ? event.getY() : event.getX();
        float opposite = isVertical() ? event.getX() : event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            if (isReadyForPull()) {
                mLastMotion = mInitialMotion = motion;
                mLastMotionOpposite = opposite;
                mIsBeingDragged = false;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (isRefreshing()) {
                return true;
            }
            if (isReadyForPull()) {
                float diff = motion - mLastMotion;
                float absDiff = Math.abs(diff);
                if (absDiff > mTouchSlop && absDiff > Math.abs(opposite - mLastMotionOpposite)) {
                    if ((mMode == Mode.PULL_FROM_START && diff >= 1f) || (mMode == Mode.PULL_FROM_END && diff <= -1f)) {
                        mLastMotion = motion;
                        mLastMotionOpposite = opposite;
                        mIsBeingDragged = true;
                    }
                }
            }
        }
        return mIsBeingDragged;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!mMode.permitsPullToRefresh()) {
            return false;
        }
        if (isRefreshing()) {
            return true;
        }
        float motion = isVertical() ? event.getY() : event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isReadyForPull()) {
                    mLastMotion = mInitialMotion = motion;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsBeingDragged) {
                    mLastMotion = motion;
                    pullEvent();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // This stub starts a refresh from RELEASE_TO_REFRESH even with no listener
                    // set; the library refreshes only when a listener is present.
                    setState(mState == State.RELEASE_TO_REFRESH ? State.REFRESHING : State.RESET);
                    return true;
                }
                break;
        }
        return false;
    }

    private void pullEvent() {
        float pulled = mInitialMotion - mLastMotion;
        int newScroll = mMode == Mode.PULL_FROM_START ? Math.round(Math.min(pulled, 0) / FRICTION)
                : Math.round(Math.max(pulled, 0) / FRICTION);
        setHeaderScroll(newScroll);
        // The library switches to RELEASE_TO_REFRESH once the pull passes its header's size; this
        // stub uses the fixed 64dp threshold.
        mState = Math.abs(newScroll) >= mRefreshThreshold ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
    }
}
