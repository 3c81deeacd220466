/*
 * Adds swipe-back on top of BukaBaseActivity through a SwipeBackHelper created in onCreate. Each
 * setContentView lets the base class wrap the view first and then attaches the swipe layout, and
 * each resume calls scrollToFinish.
 */
package cn.elvetro.manga.ui;

import android.os.Bundle;
import android.view.View;

public class BukaTranslucentActivity extends BukaBaseActivity implements SwipeBackCallback {
    /**
     * Null until onCreate, so setSwipeBackEnabled, getSwipeBackLayout and setContentView work only
     * after super.onCreate has run here.
     */
    private SwipeBackHelper translucentHelper;

    public void setSwipeBackEnabled(boolean enabled) {
        translucentHelper.setSwipeEnabled(enabled);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return translucentHelper.getSwipeLayout();
    }

    @Override
    public void onSwipeBack() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        translucentHelper = new SwipeBackHelper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        translucentHelper.scrollToFinish();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        translucentHelper.attachSwipeLayout();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);

        translucentHelper.attachSwipeLayout();
    }
}
