/*
 * Shows the detail page of an externally hosted manga whose id arrives in the osmid_flag intent
 * extra. onCreate wires the back button, the status box, a header view and the chapter grid, then
 * starts LoadDetailTask. The task fetches the detail through ApiClient off the UI thread. On
 * success it hides the status box and fills the header and a one-group grid; on failure it shows
 * an error whose retry button restarts the load. Tapping a chapter records a statistic and opens
 * its URL either in an external viewer or in ActivityWebView, depending on CacheHelper.
 */
package cn.elvetro.manga.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.ComicDetailResponse;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.md.model.json.KeyValue;
import cn.elvetro.manga.md.model.json.KeyValuePair;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.CacheHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityDetailWeb extends BukaTranslucentActivity
        implements View.OnClickListener, ViewDetailGridWeb.OnChildClickListener,
        ViewDetailInfo.ActionListener, ViewDownloadStatusBox.RetryListener {
    private ImageView backButton;
    private ViewDownloadStatusBox downloadStatusBox;
    private ViewDetailGridWeb detailGrid;
    private ViewDetailOuterResource headerView;

    private int mangaId;

    /**
     * One group in the chapter grid: a heading, a subtitle that stays null unless set, and the
     * chapters listed under it.
     */
    public class GridItem {
        public String title;
        public String subtitle;
        public ArrayList<ComicDetailResponse.ChapterInfo> chapters;

        public GridItem(String title) {
            this.title = title;
            this.chapters = new ArrayList<>();
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }
    }

    /**
     * Records an event carrying a single label/value pair through StatReporter's legacy path; the
     * trailing 0 is passed through unchanged.
     */
    private void sendStatistic(String eventId, String label, String acc) {
        List<KeyValue> values = new ArrayList<KeyValue>();
        values.add(new KeyValuePair(label, acc));
        StatReporter.getInstance().recordLegacy(eventId, values, 0);
    }

    /**
     * show() runs after setDetail() so the header appears with the new values.
     */
    private void bindHeader(ComicDetailResponse detail) {
        headerView.setDetail(
                10000,
                detail.name, detail.author, detail.lastUp, detail.siteInfo,
                detail.intro, detail.logo, false, 0, detail.tip);
        headerView.show();
    }

    /**
     * CacheHelper.shouldOpenInBrowser() picks the viewer: an ACTION_VIEW intent hands the URL to
     * whichever app handles it, otherwise ActivityWebView receives it under key_url.
     */
    private void openUrl(String url) {
        if (CacheHelper.shouldOpenInBrowser()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri webPageUri = Uri.parse(url);
            intent.setData(webPageUri);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ActivityWebView.class);
            intent.putExtra("key_url", url);
            startActivity(intent);
        }
    }

    /**
     * Replaces the grid data with the groups built from the response and expands them, so the
     * chapters show without a tap on the group.
     */
    private void bindGrid(ComicDetailResponse detail) {
        ArrayList<GridItem> gridItems = buildGridItems(detail);
        detailGrid.setData(gridItems);
        detailGrid.expandAll();
    }

    /**
     * Loads one manga's detail off the UI thread. The id is copied in at construction, so later
     * changes to the activity field do not affect a running task. doInBackground and onPostExecute
     * only cast and forward to loadInBackground and onLoaded.
     */
    class LoadDetailTask extends BaseAsyncTask {
        private int mangaId;

        public LoadDetailTask(int mangaId) {
            this.mangaId = mangaId;
        }

        protected ComicDetailResponse loadInBackground(Void... params) {
            return new ApiClient().getOutsideDetail(mangaId);
        }

        protected void onLoaded(ComicDetailResponse result) {
            // A null result and a non-zero code both count as failure; the status box's retry
            // button then reaches onRetry, which starts a fresh load.
            if (result == null || result.code != 0) {
                downloadStatusBox.showErrorRes(R.string.listLoadErrText, R.string.listReBtnText, 0);
            } else {
                if (downloadStatusBox != null) {
                    downloadStatusBox.hide();
                }
                bindHeader(result);
                bindGrid(result);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoaded((ComicDetailResponse) result);
        }

        @Override
        protected void onPreExecute() {
            if (downloadStatusBox != null) {
                downloadStatusBox.showDefaultLoading();
            }
        }
    }

    public ArrayList<GridItem> buildGridItems(ComicDetailResponse detail) {
        ArrayList<GridItem> items = new ArrayList<>();

        String title;
        // lastUp is compared with both the empty string and the literal text null; either one
        // makes the heading use the numeric lastUpCid instead, so lastUp "null" with lastUpCid 42
        // formats the heading from "42".
        if (!detail.lastUp.equals("") && !detail.lastUp.equals("null")) {
            title = String.format(getString(R.string.detailWebGridLastUp), detail.lastUp);
        } else {
            title = String.format(getString(R.string.detailWebGridLastUp), String.valueOf(detail.lastUpCid));
        }
        GridItem gridItem = new GridItem(title);
        // This check uses endsWith rather than equals, so any time text ending in null, not only
        // the exact word, leaves the subtitle unset.
        if (!detail.lastUpTime.equals("") && !detail.lastUpTime.endsWith("null")) {
            gridItem.setSubtitle(String.format(getString(R.string.detailGridLastUp), detail.lastUpTime));
        }
        // Every chapter goes into this single group in the order the response lists them; the
        // returned list always holds exactly one item.
        Collections.addAll(gridItem.chapters, detail.chapters);
        items.add(gridItem);
        return items;
    }

    /**
     * The most recently started load, kept so it can be cancelled before a new load starts or when
     * the activity is destroyed.
     */
    private LoadDetailTask loadTask;

    private void initBackButton() {
        backButton = (ImageView) this.findViewById(R.id.detailBackBtn);
        backButton.setOnClickListener(this);
    }

    private void initDownloadStatusBox() {
        downloadStatusBox = (ViewDownloadStatusBox) this.findViewById(R.id.downloadStatusBox);
        downloadStatusBox.reset();
        downloadStatusBox.setIDownloadStatusBoxBtn(this);
    }

    /**
     * The header is built in code rather than found in the layout, and it must exist before
     * initGrid adds it to the grid.
     */
    private void initHeader() {
        headerView = new ViewDetailOuterResource(this);
        headerView.setListener(this);
    }

    private void initGrid() {
        detailGrid = (ViewDetailGridWeb) this.findViewById(R.id.detailGrid);
        detailGrid.addHeaderView(headerView);
        detailGrid.init();
        detailGrid.setIViewDetailGridWeb(this);
    }

    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    /**
     * Cancels any running load first, so only the newest task started here is left running, then
     * starts a new one for the current mangaId.
     */
    private void startLoad() {
        cancelLoad();
        loadTask = new LoadDetailTask(mangaId);
        loadTask.executeTask(new Void[0]);
    }

    private void closeActivity() {
        this.finish();
    }

    @Override
    public void onRetry(int retry) {
        startLoad();
    }

    /**
     * The grid returns the entry at the tapped position or null. A non-null entry is cast to
     * ChapterInfo, which holds because buildGridItems fills the groups only with chapters.
     */
    @Override
    public void onChildClick(View v, int groupPosition, int childPosition, int listType) {
        Object item = detailGrid.getItem(groupPosition, childPosition, listType);
        if (item != null) {
            ComicDetailResponse.ChapterInfo chapterInfo =
                    (ComicDetailResponse.ChapterInfo) item;
            sendStatistic("oschapter", "cid", String.valueOf(chapterInfo.chapterId));
            openUrl(chapterInfo.chapterUrl);
        }
    }

    @Override
    public void onAuthorClick(String author) {
        Intent intent = new Intent(this, ActivityAuthor.class);
        // The author name is trimmed before it is passed to ActivityAuthor.
        intent.putExtra("author", author.trim());
        startActivity(intent);
    }

    /**
     * These header actions are accepted from the listener but have no effect on this page.
     */
    @Override
    public void onFavoriteToggle(boolean isFavorite) {
    }

    @Override
    public void onReadClick() {
    }

    @Override
    public void onDeliverClick() {
    }

    @Override
    public void onShareClick() {
    }

    @Override
    public void onCommentClick() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.detailBackBtn:
                closeActivity();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.act_web_manga_detail);
        // A missing extra gives id 0, which is still used for the load and the statistic.
        mangaId = getIntent().getIntExtra("osmid_flag", 0);

        initBackButton();
        initDownloadStatusBox();
        initHeader();
        initGrid();
        startLoad();

        // StatReporter is attached after the load starts and detached in onDestroy; onResume and
        // onPause report the page as started and stopped.
        StatReporter.getInstance().attach(this);
        sendStatistic("osmanga", "mid", String.valueOf(mangaId));
    }

    @Override
    protected void onDestroy() {
        // Requests cancellation of any pending load before the activity is torn down.
        cancelLoad();
        StatReporter.getInstance().detach();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        StatReporter.onActivityStopped(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        StatReporter.onActivityStarted(this);
        super.onResume();
    }
}
