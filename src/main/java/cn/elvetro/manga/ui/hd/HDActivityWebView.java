/*
 * Web page screen whose toolbars depend on flag from ActivityBaseWeb. Flag 1 adds a URL bar with
 * close, plus a bottom bar with back, forward and refresh. Flag 0 adds a top bar whose back button
 * shows a title. Any other value adds no bars. The base class's page callbacks keep the URL text,
 * title and navigation icons current, and onClick handles every button.
 */
package cn.elvetro.manga.ui.hd;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvetro.manga.ui.ActivityBaseWeb;
import cn.elvetro.manga.ui.R;

public class HDActivityWebView extends ActivityBaseWeb implements View.OnClickListener {

    private TextView backTitleView;
    private TextView urlView;

    private ImageView backIcon;
    private ImageView forwardIcon;

    private void initViews() {

        if (flag == 1) {
            // The bars are inflated unattached and handed to setTopLayout and setBottomLayout. The
            // lookups that follow search the containers, so they must come after those calls.
            View topLayout = getLayoutInflater().inflate(R.layout.hd_include_webview_input_bar, topContainer, false);
            View bottomLayout = getLayoutInflater().inflate(R.layout.include_webview_navigate_bar, bottomContainer, false);
            bottomLayout.setBackgroundResource(R.color.hd_bg);
            setTopLayout(topLayout);
            setBottomLayout(bottomLayout);

            urlView = (TextView) topContainer.findViewById(R.id.et_url_txt);
            urlView.setText(url);
            ((Button) topContainer.findViewById(R.id.btn_close)).setOnClickListener(this);
            ((ImageView) bottomContainer.findViewById(R.id.img_view_refresh)).setOnClickListener(this);

            backIcon = (ImageView) bottomContainer.findViewById(R.id.img_view_back);
            backIcon.setOnClickListener(this);
            forwardIcon = (ImageView) bottomContainer.findViewById(R.id.img_view_forward);
            forwardIcon.setOnClickListener(this);

        } else if (flag == 0) {
            View topLayout = getLayoutInflater().inflate(R.layout.hd_include_common_top_bar, topContainer, false);
            setTopLayout(topLayout);

            backTitleView = (Button) topLayout.findViewById(R.id.bt_back);
            // An empty title keeps the layout's default text, and onReceivedTitle may fill it
            // later.
            if (!TextUtils.isEmpty(title)) {
                backTitleView.setText(title);
            }
            backTitleView.setOnClickListener(this);
        }
    }

    @Override
    public void onPageStarted(String url, boolean showLoadingDialog) {
        // urlView exists only in the flag 1 layout, so the update is skipped for flag 0.
        if (urlView != null && url != null)
            urlView.setText(url);
    }

    @Override
    public void onReceivedTitle(String title) {
        // The page's own title is used only for the flag 0 bar and only when no title was
        // supplied, so a supplied title is never replaced.
        if (TextUtils.isEmpty(this.title) && flag == 0) {
            if (backTitleView != null && !TextUtils.isEmpty(title)) {
                backTitleView.setText(title);
            }
        }
    }

    @Override
    public void onPageFinished() {
        if (flag == 1) {
            // The icons switch to their _i variants when history cannot move that way, and the URL
            // label shows the page's current URL.
            backIcon.setImageResource(getWebView().canGoBack() ? R.drawable.web_view_back : R.drawable.web_view_back_i);
            forwardIcon.setImageResource(getWebView().canGoForward() ? R.drawable.web_view_fore : R.drawable.web_view_fore_i);
            urlView.setText(getWebView().getUrl());
        }
    }

    @Override
    public void onClick(View v) {
        // bt_back and btn_close both finish. Back and forward check history first, so a tap with
        // nowhere to go does nothing.
        switch (v.getId()) {
            case R.id.bt_back:
            case R.id.btn_close:
                finish();
                break;
            case R.id.img_view_back:
                if (getWebView().canGoBack())
                    getWebView().goBack();
                break;
            case R.id.img_view_forward:
                if (getWebView().canGoForward())
                    getWebView().goForward();
                break;
            case R.id.img_view_refresh:
                getWebView().reload();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }
}
