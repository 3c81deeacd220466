/*
 * Hosts a single web page in a fragment and passes its events to the hosting activity. newInstance
 * packs the URL and progress options into arguments, onCreate reads them back, and onViewCreated
 * wires the web view to two inner adapters before loading the URL. WebClientAdapter drives one of
 * two progress bars. It also forwards page start, title, finish and URL-override decisions to the
 * host when the host implements WebCallback. WebBridge handles calls from page script: it either
 * finishes the activity with a result or opens the comment screen, and that screen's return makes
 * onActivityResult reload the page.
 */
package cn.elvetro.manga.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import cn.elvetro.manga.logic.ReplyInfo;
import cn.elvetro.manga.md.widget.web.BukaWebClient;
import cn.elvetro.manga.md.widget.web.BukaWebView;

public class FragmentBaseWeb extends BukaBaseSupportFragment {

    public static final String TAG = FragmentBaseWeb.class.getSimpleName();

    /**
     * The argument keys must match those read in onCreate, and FragmentPreviewMangaWeb writes the
     * same keys. A progressType of 0 picks the horizontal bar and any other value picks the
     * circular one.
     */
    public static FragmentBaseWeb newInstance(String url, boolean showProgress, int progressType) {
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putBoolean("show_progress", showProgress);
        args.putInt("progress_type", progressType);
        FragmentBaseWeb fragment = new FragmentBaseWeb();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Implemented by the hosting activity rather than set directly: onAttach picks it up by a type
     * check, and every call site skips it when the host does not implement it.
     */
    public interface WebCallback {

        /**
         * 页面开始加载
         */
        void onPageStarted(String url, boolean isReload);

        /**
         * 收到标题
         *
         * @param title 新标题
         */
        void onReceivedTitle(String title);

        /**
         * 页面加载结束
         */
        void onPageFinished();

        /**
         * 是否拦截url加载
         *
         * @return 是否拦截url加载
         */
        boolean shouldOverrideUrl(String url);
    }

    private WebCallback callback;

    private String url;
    private boolean showProgress;
    private int progressType;

    private BukaWebView webView;
    private ProgressBar progressBar;
    private ProgressBar circleProgressBar;

    public BukaWebView getWebView() {
        return webView;
    }

    /**
     * Doubles as back handling. When the page has history it navigates back one step and reports
     * true; otherwise it reports false so the default behavior runs.
     */
    @Override
    public boolean isSwipeEnabled() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 501 is the request code onReply passes to ActivityPostComment. The page reloads
        // only when that screen returns result code 8.
        if (requestCode == 501 && resultCode == 8) {
            webView.reload();
        }
    }

    /**
     * The callback is kept only if the host implements WebCallback; otherwise it stays null and
     * page events are dropped.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null) {
            if (context instanceof WebCallback) {
                callback = (WebCallback) context;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            url = data.getString("url");
            showProgress = data.getBoolean("show_progress");
            progressType = data.getInt("progress_type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base_web, container, false);
    }

    /**
     * The null check covers a fragment destroyed before onViewCreated ran.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != webView) {
            webView.destroy();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = (BukaWebView) view.findViewById(R.id.web_view);
        webView.setJavaScriptInterfaceListener(new WebBridge());
        webView.setBukaWebClient(new WebClientAdapter());
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        circleProgressBar = (ProgressBar) view.findViewById(R.id.circle_progress_bar);
        // Both bars start hidden. With showProgress false they stay hidden, because
        // onProgressChanged ignores every update.
        progressBar.setVisibility(View.GONE);
        circleProgressBar.setVisibility(View.GONE);

        // Color 0 makes the background fully transparent, so the layout behind shows until the
        // page paints.
        webView.setBackgroundColor(0);
        webView.loadPage(url, null);
    }

    private class WebClientAdapter extends BukaWebClient {

        @Override
        public void onProgressChanged(WebView webView, int progress) {
            if (showProgress) {
                ProgressBar p;
                if (progressType == 0) {
                    p = progressBar;
                } else {
                    p = circleProgressBar;
                }
                // For example, progress 40 shows the chosen bar with secondary progress 40, and
                // reaching 100 hides it again.
                p.setSecondaryProgress(progress);
                if (progress == 100) {
                    p.setVisibility(View.GONE);
                } else {
                    p.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (null != callback) {
                callback.onPageFinished();
            }
        }

        /**
         * History updates, reloads included, are reported to the host as page starts, with
         * isReload passed through.
         */
        @Override
        public void onHistoryUpdated(WebView view, String url, boolean isReload) {
            if (null != callback) {
                callback.onPageStarted(url, isReload);
            }
        }

        @Override
        public void onTitleReceived(WebView view, String title) {
            if (null != callback) {
                callback.onReceivedTitle(title);
            }
        }

        /**
         * When a callback exists, its answer alone decides interception; without one, the base
         * client's default applies.
         */
        @Override
        public boolean shouldOverrideUrl(WebView view, String url) {
            if (callback != null) {
                return callback.shouldOverrideUrl(url);
            }
            return super.shouldOverrideUrl(view, url);
        }
    }


    private class WebBridge implements BukaWebView.JsCallbackListener {

        @Override
        public void onFinish(String result) {
            // Returns the page's result string to the caller under "key_result" with RESULT_OK,
            // then closes the hosting activity.
            Intent data = new Intent();
            data.putExtra("key_result", result);
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }

        @Override
        public void onReply(ReplyInfo replyInfo) {
            // Request code 501 is the one onActivityResult checks before reloading the page.
            ActivityPostComment.startForResult(getActivity(), 501,
                    replyInfo.mangaId, replyInfo.title,
                    replyInfo.postId, replyInfo.replyDiscussId,
                    replyInfo.replyUserId);
        }
    }
}
