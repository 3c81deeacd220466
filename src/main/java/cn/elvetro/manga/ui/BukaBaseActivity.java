/*
 * Base activity that hands status bar, inset, permission and content-view handling to one
 * StatusBarDelegate. The delegate wraps the base context, is attached and sets up the status bar
 * in onCreate, and follows pause and resume. It also receives permission results and wraps every
 * content view set here. onInsetsChanged and onPermissionDenied are empty hooks that subclasses
 * can override.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cn.elvetro.manga.md.widget.InsetsView;

public class BukaBaseActivity extends AppCompatActivity implements InsetsView.InsetsListener, StatusBarDelegate.PermissionCallback {
    protected Context baseContext;
    /**
     * Created along with the object rather than in onCreate, because attachBaseContext uses it
     * before onCreate runs.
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

    public void setTranslucentStatusBar(boolean light) {
        helper.setStatusBarLight(light);
    }

    @Override
    public void onPermissionDenied() {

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
        // flushCache runs after onActivityResumed on every resume.
        helper.flushCache();
    }

    @Override
    public void setContentView(int layoutResID) {
        // The delegate inflates the layout, and the view it returns is what becomes the content
        // view.
        super.setContentView(helper.inflateWithSpace(layoutResID));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(helper.wrapWithSpace(view));
    }
}
