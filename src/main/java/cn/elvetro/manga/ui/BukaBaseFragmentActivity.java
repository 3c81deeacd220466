/*
 * Base activity that routes status bar setup, insets, permission results and content views through
 * one StatusBarDelegate, in the same order as BukaBaseActivity. The context is wrapped in
 * attachBaseContext, attach and then setupStatusBar run in onCreate, and pause and resume are
 * forwarded. setStatusBarTint and setNavigationTint pass their flag to the delegate's
 * setStatusBarLight and setCacheEnabled.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cn.elvetro.manga.md.widget.InsetsView;

public class BukaBaseFragmentActivity extends AppCompatActivity implements InsetsView.InsetsListener, StatusBarDelegate.PermissionCallback {
    protected Context baseContext;
    /**
     * Built along with the object so attachBaseContext, which runs before onCreate, finds it
     * non-null.
     */
    private StatusBarDelegate helper = new StatusBarDelegate();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(helper.wrapContext(newBase));
    }

    @Override
    public void onInsetsChanged(int left, int top, int right, int bottom) {

    }

    public void setSwipeEnabled(boolean enabled) {
        helper.setFullScreen(enabled);
    }

    @Override
    public void onPermissionDenied() {

    }

    public void setStatusBarTint(boolean enable) {
        helper.setStatusBarLight(enable);
    }

    public void setNavigationTint(boolean enable) {
        helper.setCacheEnabled(enable);
    }

    public Rect getContentRect() {
        // Returns the delegate's Rect, which BukaBaseSupportFragment copies when attached to this
        // activity.
        return helper.getInsets();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.baseContext = this;
        helper.attach(this);
        helper.setupStatusBar();
    }

    @Override
    protected void onPause() {
        super.onPause();

        helper.onActivityPaused();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        helper.onPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        helper.onActivityResumed();

        helper.flushCache();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every content view passes through the delegate first, so subclasses calling
        // setContentView get the wrapped layout.
        super.setContentView(helper.inflateWithSpace(layoutResID));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(helper.wrapWithSpace(view));
    }
}
