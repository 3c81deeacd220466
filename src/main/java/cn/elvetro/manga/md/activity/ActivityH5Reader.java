/*
 * Shows a chapter inside a web view. onCreate reads the ids and loading-screen settings from the
 * intent, shows the loading view, and starts a background task. That task builds a signed request
 * URL, fetches a DownloadTarget and hands its download URL to the web view. The web view reports
 * back through its load and script listeners: a finished load hides the loading view or shows an
 * error, and page codes either close the activity, retry the load or open the network test screen.
 * currentUrl is shared by the task and the retry path, and a reply action opens the comment screen
 * for a result.
 */
package cn.elvetro.manga.md.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.DownloadTarget;
import cn.elvetro.manga.logic.ReaderListeners;
import cn.elvetro.manga.logic.ReplyInfo;
import cn.elvetro.manga.md.image.KeyboardHeightWatcher;
import cn.elvetro.manga.md.widget.web.BukaWebView;
import cn.elvetro.manga.ui.ActivityNetConnectTest;
import cn.elvetro.manga.ui.ActivityPostComment;
import cn.elvetro.manga.ui.BukaBaseActivity;
import cn.elvetro.manga.ui.ViewBukaReaderLoading;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.HttpDownloader;
import cn.elvetro.manga.util.Md5Util;
import cn.elvetro.wbk.ui.R;

import java.util.Locale;

public class ActivityH5Reader extends BukaBaseActivity implements ReaderListeners.BaseListener,
    BukaWebView.JsCallbackListener, BukaWebView.LoadListener {
    private BukaWebView webView;
    private ViewBukaReaderLoading loadingView;
    private AudioManager audioManager;
    private int mid;
    private int cid;
    private int recomCtrlType;
    private String recomCtrlParam;
    private String recomWords;
    private String recomEnter;
    private int recomDelay;
    /**
     * At most one task is held: startLoadUrlTask cancels the previous one before replacing it, and
     * onDestroy cancels it and clears the field.
     */
    private SignedUrlLoadTask urlLoadTask;
    /**
     * Set only when a task returns a non-empty download URL; the retry page code reloads it
     * directly and fetches again only while it is still null or empty.
     */
    private String currentUrl;

    private void showError(int id) {
        loadingView.setErrorInfo(getString(id));
    }

    /**
     * The keys written here must match the ones readIntentExtras reads; note that recomText is
     * stored under "recomwords".
     */
    public static void start(Context context, int mid, int cid, int recomCtrlType,
        String recomCtrlParam, String recomText, String recomEnter, int recomDelay) {
        Intent intent = new Intent(context, ActivityH5Reader.class);
        intent.putExtra("mid", mid);
        intent.putExtra("cid", cid);
        intent.putExtra("recomctrltype", recomCtrlType);
        intent.putExtra("recomctrlparam", recomCtrlParam);
        intent.putExtra("recomwords", recomText);
        intent.putExtra("recomenter", recomEnter);
        intent.putExtra("recomdelay", recomDelay);
        context.startActivity(intent);
    }

    /**
     * Missing int extras default to 0 and missing string extras come back null.
     */
    private void readIntentExtras() {
        mid = getIntent().getIntExtra("mid", 0);
        cid = getIntent().getIntExtra("cid", 0);
        recomCtrlType = getIntent().getIntExtra("recomctrltype", 0);
        recomCtrlParam = getIntent().getStringExtra("recomctrlparam");
        recomWords = getIntent().getStringExtra("recomwords");
        recomEnter = getIntent().getStringExtra("recomenter");
        recomDelay = getIntent().getIntExtra("recomdelay", 0);
    }

    /**
     * doInBackground delegates to requestTarget and onPostExecute to handleResult, casting the
     * untyped parameters and result between them.
     */
    private class SignedUrlLoadTask extends BaseAsyncTask {
        protected DownloadTarget requestTarget(Void... voids) {
            // The format receives mid, cid, a lowercase MD5 hex signature of "mid,cid,<fixed
            // text>", the fixed value "ao" and the app version code; for mid 12 and cid 3 the
            // signed text is "12,3,manga index error".
            String url = String.format(AppPaths.getH5UrlFormat(), mid, cid, Md5Util.md5(
                String.format(Locale.getDefault(), "%d,%d,%s", mid, cid, "manga index error"))
                .toLowerCase(), "ao", StatReporter.getInstance().getVersionCode());
            return DownloadTarget.fromResponse(mid, cid, HttpDownloader.openStream(url));
        }

        protected void handleResult(DownloadTarget target) {
            super.onPostExecute(target);
            // A null target and a target with an empty URL both end in the same error text,
            // leaving the loading view on screen.
            if (target == null) {
                showError(R.string.SecondLoading1);
            } else {
                String downloadUrl = target.getDownloadUrl();
                if (!TextUtils.isEmpty(downloadUrl)) {
                    // Stored before loading so a later retry can reload this URL without another
                    // request.
                    currentUrl = downloadUrl;
                    webView.loadPage(downloadUrl, "");
                } else {
                    showError(R.string.SecondLoading1);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestTarget((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((DownloadTarget) result);
        }
    }

    private void startLoadUrlTask() {
        if (urlLoadTask != null) {
            urlLoadTask.cancel(true);
        }
        urlLoadTask = new SignedUrlLoadTask();
        urlLoadTask.executeTask(new Void[0]);
    }

    @Override
    public void onReply(ReplyInfo info) {
        ActivityPostComment.startForResult(this, 501,
            info.mangaId, info.title,
            info.postId, info.replyDiscussId, info.replyUserId);

    }

    @Override
    public void onLoadStarted(BukaWebView view) {
    }

    @Override
    public void onLoadFinished(BukaWebView view, int progress) {
        // Only progress 0 hides the loading view; any other value replaces it with the second
        // error message.
        if (progress == 0) {
            loadingView.hideDelayed();
        } else {
            showError(R.string.SecondLoading2);
        }
    }

    @Override
    public void onFinish(String data) {
        // Returns the script's data to the caller under "key_result" with RESULT_OK, then closes.
        Intent result = new Intent();
        result.putExtra("key_result", data);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onPageChanged(int page) {
        // Page codes from the web view: 100 closes, 102 retries and 103 opens the network test
        // screen; any other code is ignored.
        switch (page) {
            case 100:
                finish();
                break;
            case 102:
                if (TextUtils.isEmpty(currentUrl)) {
                    startLoadUrlTask();
                } else {
                    webView.loadPage(currentUrl, "");
                }
                break;
            case 103:
                openNetConnectTest();
                break;
        }
    }

    public void openNetConnectTest() {
        Intent intent = new Intent(this, ActivityNetConnectTest.class);
        // The test screen receives the same manga and chapter ids under its own extra keys.
        intent.putExtra("extra_mid", mid);
        intent.putExtra("extra_cid", cid);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The page reloads only when request 501, started in onReply, comes back with result code
        // 8; any other result leaves the page as it is.
        if (requestCode == 501) {
            if (resultCode == 8) {
                webView.reload();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to be called before any content is set, so it runs first, ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.act_h5_manga);

        KeyboardHeightWatcher.watch(this);
        // Extras are read before the loading view is configured, because setMid, setLoadingInfo
        // and setDelay use them.
        readIntentExtras();
        webView = (BukaWebView) findViewById(R.id.webView);
        webView.setJavaScriptInterfaceListener(this);
        webView.setLoadListener(this);

        loadingView = (ViewBukaReaderLoading) findViewById(R.id.viewLoading);
        loadingView = (ViewBukaReaderLoading) findViewById(R.id.viewLoading);
        loadingView.setMid(mid);
        loadingView.setLoadingInfo(recomWords, recomEnter, recomCtrlType, recomCtrlParam);
        loadingView.setDelay(recomDelay);
        loadingView.setCommandListener(this);

        // The loading view stays up until onLoadFinished hides it or an error replaces its text.
        loadingView.show();

        startLoadUrlTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (urlLoadTask != null) {
            urlLoadTask.cancel(true);
            urlLoadTask = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Audio focus is requested while the activity is paused and abandoned on resume; a
        // non-null audioManager is what tells onResume there is focus to give up.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(null,
            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (audioManager != null) {
            audioManager.abandonAudioFocus(null);
            audioManager = null;
        }
    }
}
