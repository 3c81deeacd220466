/*
 * Shows a server-rendered preview of an article whose title and content arrive as intent extras.
 * onCreate reads the extras, then initViews finds the views and puts the status box into its
 * loading state. loadArticle then runs LoadPreviewTask, which sends both strings to
 * ApiClient.previewArticle in the background. A result with code 0 has its content URL-decoded and
 * loaded into the BukaWebView; any other outcome shows an error with a retry button, and
 * RetryListener restarts the task with the same extras.
 */
package cn.elvetro.manga.md.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.md.model.ContentResult;
import cn.elvetro.manga.md.widget.web.BukaWebView;
import cn.elvetro.manga.ui.BukaTranslucentFragmentActivity;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.wbk.ui.R;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.net.URLDecoder;

public class ActivityArticlePreview extends BukaTranslucentFragmentActivity {

    /**
     * Copied from the intent in onCreate and reused unchanged on every retry.
     */
    private String articleTitle;
    private String articleContent;

    private BukaWebView previewWebView;
    private ViewDownloadStatusBox statusBox;

    private ViewDownloadStatusBox.RetryListener retryListener = new RetryListener();

    /**
     * These extra keys must match the ones onCreate reads back.
     */
    public static void start(Context context, String title, String content){
        Intent intent = new Intent(context, ActivityArticlePreview.class);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        context.startActivity(intent);
    }

    /**
     * URLDecoder also turns '+' into a space. A malformed percent sequence lands in the catch and
     * shows the same error state as a failed request, so the status box is hidden only after the
     * HTML reaches the web view.
     */
    private void loadContent(String content) {
        try {
            content = URLDecoder.decode(content, "UTF-8");
            previewWebView.loadHtml(content);
            statusBox.hide();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            statusBox.showErrorRes(R.string.detailLoadErrText, R.string.listReBtnText, 0);
        }
    }

    private void initViews(){
        previewWebView = (BukaWebView) findViewById(R.id.preview_av);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.title)).setText(R.string.article_preview_2);
        statusBox = (ViewDownloadStatusBox) findViewById(R.id.appDetailDownloadStatusBox);
        setupStatusBox();
    }

    private void setupStatusBox() {
        // The box is reset before it shows loading and gets the retry listener, so it starts from
        // a known state on every launch.
        statusBox.reset();
        statusBox.showDefaultLoading();
        statusBox.setIDownloadStatusBoxBtn(retryListener);
    }

    private void loadArticle(){
        new LoadPreviewTask(articleTitle, articleContent).executeTask(new Void[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_article_preview);
        articleTitle = getIntent().getStringExtra("title");
        articleContent = getIntent().getStringExtra("content");
        initViews();
        loadArticle();
    }

    class LoadPreviewTask extends BaseAsyncTask {

        private String title;
        private String content;

        public LoadPreviewTask(String title, String content) {
            this.title = title;
            this.content = content;
        }

        protected ContentResult fetchPreview(Void... params) {
            return new ApiClient().previewArticle(title, content);
        }

        protected void showPreview(ContentResult result) {
            // A null result and a non-zero code are handled alike: both show the error box with
            // its retry button.
            if (result != null && result.code == 0){
                loadContent(result.content);
            } else {
                statusBox.showErrorRes(R.string.detailLoadErrText, R.string.listReBtnText, 0);
            }
        }

        /**
         * The task is typed with raw Object parameters. doInBackground and onPostExecute only cast
         * and forward to the typed methods above.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPreview((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showPreview((ContentResult) result);
        }
    }

    private class RetryListener implements ViewDownloadStatusBox.RetryListener{
        @Override
        public void onRetry(int dummy) {
            // The box returns to loading before a fresh task is built from the stored title and
            // content.
            statusBox.showDefaultLoading();
            loadArticle();
        }
    }
}
