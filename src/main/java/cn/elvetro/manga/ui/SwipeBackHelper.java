/*
 * Adds a swipe-back layout to an activity and, through SwipeListener, decides for the view under a
 * drag whether it can still move toward its start. attachSwipeLayout inflates and attaches the
 * layout once; setSwipeEnabled and scrollToFinish do nothing until it has run. When the layout
 * reports a swipe back, the activity is notified only if it implements SwipeBackCallback.
 */
package cn.elvetro.manga.ui;

import android.app.Activity;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;

import me.relex.photodraweeview.PhotoDraweeView;

public class SwipeBackHelper {

    private Activity activity;
    private SwipeBackLayout swipeLayout;

    public SwipeBackHelper(Activity activity) {
        this.activity = activity;
    }

    private class SwipeListener implements SwipeBackLayout.OnInterceptEventListener {

        @Override
        public boolean shouldIntercept(View v, float percentage, float primaryDragTop, float primaryDragLeft) {
            if (percentage <= 0) {
                return false;
            }

            if (v instanceof PhotoDraweeView) {
                PhotoDraweeView photoView = (PhotoDraweeView) v;
                float scale = photoView.getScale();
                // Example: a scale of 2.0 with a minimum of 1.0 gives true; a photo at its minimum
                // scale gives false.
                return scale > photoView.getMinimumScale();
            }

            if (v instanceof ViewPager) {
                ViewPager pager = (ViewPager) v;
                return pager.getCurrentItem() != 0;
            }

            if (v instanceof HorizontalScrollView) {
                HorizontalScrollView scrollView = (HorizontalScrollView) v;
                return scrollView.getScrollX() > 0;
            }

            if (v instanceof Gallery) {
                Gallery gallery = (Gallery) v;
                return gallery.getSelectedItemPosition() != 0;
            }

            if (v instanceof RecyclerView) {
                RecyclerView recyclerView = (RecyclerView) v;
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // RecyclerViews with any other kind of layout manager fall through to false.
                if (layoutManager != null && layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    // The RecyclerView is checked whenever it shows an item. Then it tests whether
                    // the list can still scroll toward its start.
                    if (linearLayoutManager.findFirstVisibleItemPosition() != RecyclerView.NO_POSITION) {
                        return ViewCompat.canScrollHorizontally(recyclerView, -1);
                    }
                }
            }

            return false;
        }

        @Override
        public void onSwipeBack() {
            if (activity instanceof SwipeBackCallback) {
                ((SwipeBackCallback) activity).onSwipeBack();
            }
        }
    }

    public void attachSwipeLayout() {
        // The null check keeps repeated calls from inflating and attaching a second layout.
        if (swipeLayout == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            swipeLayout = (SwipeBackLayout) inflater.inflate(R.layout.slideback_layout, null);
            swipeLayout.attachToActivity(activity);
            swipeLayout.setOnInterceptEventListener(new SwipeListener());
        }
    }

    public void setSwipeEnabled(boolean enabled) {
        if (swipeLayout != null) {
            swipeLayout.setEnableGesture(enabled);
        }
    }

    public SwipeBackLayout getSwipeLayout() {
        return swipeLayout;
    }

    public void scrollToFinish() {
        if (swipeLayout != null) {
            // This only asks the attached layout to update its night mode; nothing else happens
            // here.
            swipeLayout.updateNightMode();
        }
    }
}
