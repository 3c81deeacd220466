/*
 * Gives BukaBaseFragmentActivity the same swipe-back handling. A SwipeBackHelper made in onCreate
 * attaches its layout after every setContentView and runs scrollToFinish on each resume.
 */
package cn.elvetro.manga.ui;

import android.os.Bundle;
import android.view.View;

public class BukaTranslucentFragmentActivity extends BukaBaseFragmentActivity implements SwipeBackCallback {

    /**
     * Set in onCreate, so setSwipeBackEnabled and setContentView need onCreate to have run first.
     */
    private SwipeBackHelper translucentHelper;

    public void setSwipeBackEnabled(boolean enabled) {
        translucentHelper.setSwipeEnabled(enabled);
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
