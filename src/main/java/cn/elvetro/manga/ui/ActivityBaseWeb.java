/*
 * Hosts a FragmentBaseWeb for the URL given in the intent, between top and bottom containers that
 * subclasses can fill. onCreate reads the title, URL and flag extras and closes when the URL is
 * empty; otherwise initViews finds or adds the fragment. The WebCallback methods do nothing here
 * and act as hooks for subclasses.
 */
package cn.elvetro.manga.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import cn.elvetro.manga.md.image.KeyboardHeightWatcher;
import cn.elvetro.manga.md.widget.web.BukaWebView;

public class ActivityBaseWeb extends BukaBaseActivity implements FragmentBaseWeb.WebCallback {
    protected String title;
    protected String url;
    protected int flag;

    protected FrameLayout topContainer;
    protected FrameLayout bottomContainer;
    private FragmentBaseWeb webFragment;
    
    public ActivityBaseWeb() {
    	// Matches the default that onCreate uses when the intent has no key_flag.
    	flag = 1;
    }
    
    private void initViews() {
        topContainer = (FrameLayout) findViewById(R.id.top_container);
        bottomContainer = (FrameLayout) findViewById(R.id.bottom_container);

        webFragment = (FragmentBaseWeb) getSupportFragmentManager().findFragmentByTag(FragmentBaseWeb.TAG);
        // The tag lookup reuses a fragment restored after recreation instead of adding a second
        // one.
        if (webFragment == null) {
            webFragment = FragmentBaseWeb.newInstance(url, true, 0);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.center_container, webFragment, FragmentBaseWeb.TAG)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onPageStarted(String url, boolean cache) {
        
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        return false;
    }

    @Override
    public void onReceivedTitle(String title) {

    }

    public BukaWebView getWebView() {
        return webFragment == null ? null : webFragment.getWebView();
    }

    @Override
    public void onPageFinished() {

    }
    
    @Override
    public void onBackPressed() {
        // The default back handling runs only when there is no web view or swiping is disabled;
        // with swiping enabled, this method consumes the press.
        if (getWebView() == null || !webFragment.isSwipeEnabled()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_base_web);

        KeyboardHeightWatcher.watch(this);
        
        title = getIntent().getStringExtra("key_title");
        url = getIntent().getStringExtra("key_url");
        flag = getIntent().getIntExtra("key_flag", 1);
        if (TextUtils.isEmpty(url))
            finish();
        else
            initViews();
    }

    public void setBottomLayout(View contentView) {
        // Replaces any earlier content. initViews must have run first, because the containers stay
        // null when the URL was empty.
        bottomContainer.removeAllViews();
        bottomContainer.addView(contentView);
    }

    public void setTopLayout(View contentView) {
        topContainer.removeAllViews();
        topContainer.addView(contentView);
    }
}
