/*
 * Base for main-page fragments that keeps a top_holder view as tall as the top inset plus the
 * topbar height. The height is reapplied when insets change and when the view is created. The
 * other hooks default to doing nothing, not consuming back and showing search.
 */
package cn.elvetro.manga.md.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.elvetro.wbk.ui.R;

public abstract class FragmentMainPage extends FragmentLazyLoad {
    public abstract View createView(LayoutInflater inflater, ViewGroup container);

    @Override
    public void setInsets(int left, int top, int right, int bottom) {
        super.setInsets(left, top, right, bottom);
        updateTopHolder();
    }

    public void onPageSelected() {}

    /** Back goes to the page first; true when the page consumed it. */
    public boolean handleBackPressed() {
        return false;
    }

    public void onTabReselected() {}

    protected void updateTopHolder() {
        // Insets may arrive before the view exists; the call from onViewCreated applies them then.
        // Every subclass layout needs a top_holder view.
        if (getView() != null) {
            View topHolder = getView().findViewById(R.id.top_holder);
            // For example, a 48px top inset with a 112px topbar gives a 160px holder.
            int topHeight = getInsets().top + getResources().getDimensionPixelSize(R.dimen.topbar_height);
            ViewGroup.LayoutParams layoutParams = topHolder.getLayoutParams();
            if (layoutParams == null) {
                topHolder.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        topHeight)
                );
            } else {
                layoutParams.height = topHeight;
            }
            topHolder.requestLayout();
        }
    }

    public boolean isSearchVisible() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateTopHolder();
    }
}
