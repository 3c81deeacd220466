/*
 * Shows a web page under one of two top bars, picked by the inherited flag. A flag of 0 gives a
 * toolbar with a title and a navigation button that finishes the activity. A flag of 1 gives an
 * address bar with back and refresh buttons. The ActivityBaseWeb page callbacks then keep that bar
 * current.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class ActivityWebView extends ActivityBaseWeb implements View.OnClickListener {

    private Toolbar toolbar;

    private TextView titleText;
    private TextView urlText;

    /**
     * Packs the title, the URL and a key_flag of 0 into the intent before starting the activity.
     */
    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, ActivityWebView.class);
        intent.putExtra("key_title", title);
        intent.putExtra("key_url", url);
        intent.putExtra("key_flag", 0);
        context.startActivity(intent);
    }

    private void initViews() {
        // Other flag values set no top layout here and leave toolbar, titleText and urlText null.
        if (this.flag == 0) {
            View toolbarContainer = getLayoutInflater().inflate(R.layout.include_common_toolbar, this.topContainer, false);
            this.setTopLayout(toolbarContainer);

            toolbar = (Toolbar) toolbarContainer.findViewById(R.id.toolbar);
            titleText = (TextView) toolbarContainer.findViewById(R.id.title);
            if (!TextUtils.isEmpty(title)) {
                titleText.setText(title);
            }

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        } else if (this.flag == 1) {
            View top = getLayoutInflater().inflate(R.layout.include_webview_input_topbar, this.topContainer, false);
            this.setTopLayout(top);

            urlText = (TextView) top.findViewById(R.id.et_url_txt);
            urlText.setText(url);
            top.findViewById(R.id.iv_back).setOnClickListener(this);
            top.findViewById(R.id.img_view_refresh).setOnClickListener(this);
        }
    }

    @Override
    public void onPageStarted(String url, boolean isReload) {
        // urlText exists only with flag 1, so with the toolbar layout this does nothing.
        if (urlText != null && url != null) {
            urlText.setText(url);
        }
    }

    @Override
    public void onReceivedTitle(String text) {
        // Page titles fill the toolbar only when no title was passed in. For example, a passed
        // title of "Orders" stays put, while an empty title with a page reporting "Help" shows
        // "Help".
        if (TextUtils.isEmpty(title) && this.flag == 0) {
            if (toolbar != null && !TextUtils.isEmpty(text)) {
                titleText.setText(text);
            }
        }
    }

    @Override
    public void onPageFinished() {
        // Once loading ends, the address bar shows the WebView's current URL, which can differ
        // from the URL given to onPageStarted.
        if (this.flag == 1) {
            urlText.setText(getWebView().getUrl());
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Back and forward do nothing when there is no history in that direction, and ids not
        // listed fall through with no action.
        switch (id) {
            case R.id.btn_close:
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.img_view_back:
                if (getWebView().canGoBack()) {
                    getWebView().goBack();
                }
                break;
            case R.id.img_view_forward:
                if (getWebView().canGoForward()) {
                    getWebView().goForward();
                }
                break;
            case R.id.img_view_refresh:
                getWebView().reload();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews reads flag, title, url and topContainer, so it runs after super.onCreate.
        initViews();
    }
}
