/*
 * Shows a manga preview in a bottom sheet over a translucent activity. onCreate reads the manga id
 * from the intent and sets up the sheet. LoadMangaTask then fetches the article, and on success
 * showManga adds the preview web fragment and loadDetail fetches the detail that openReader needs.
 * The sheet starts hidden and is collapsed after layout. Hiding it finishes the activity, so back,
 * the toolbar navigation and outside taps all close through collapseSheet. Failures show a retry
 * box: type 0 reloads the article and type 1 reloads the detail. A matching ContinueReadEvent
 * saves history and opens the detail page and the reader.
 */
package cn.elvetro.manga.md.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.ChapterOrderLoader;
import cn.elvetro.manga.logic.DownloadSync;
import cn.elvetro.manga.logic.MangaDetail;
import cn.elvetro.manga.logic.StatEvents;
import cn.elvetro.manga.md.model.article.ArticleInfo;
import cn.elvetro.manga.md.model.article.ArticleResponse;
import cn.elvetro.manga.md.model.order.ContinueReadEvent;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.ImagePathUtil;
import cn.elvetro.manga.ui.ActivityBukaReader;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.ui.FragmentBaseWeb;
import cn.elvetro.manga.ui.FragmentPreviewMangaWeb;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.wbk.ui.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityPreviewManga extends BukaTranslucentActivity
        implements FragmentBaseWeb.WebCallback, FragmentPreviewMangaWeb.PreviewListener, ViewDownloadStatusBox.RetryListener {
    @BindView(R.id.status_bar_background)
    View statusBarBgView;
    @BindView(R.id.bottom_sheet)
    View bottomSheetView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.status_box)
    ViewDownloadStatusBox statusBox;
    @BindView(R.id.collect)
    Button collectBtn;
    @BindView(R.id.detail)
    Button detailBtn;
    @BindView(R.id.touch_outside)
    View touchOutsideView;

    /**
     * Created in initViews; collapseSheet relies on it, so it must run after initViews.
     */
    private BottomSheetBehavior sheetBehavior;

    /**
     * Id passed in the intent as "pid"; 0 makes onCreate finish at once. Stats calls send it
     * alongside the loaded article's manga.mangaId.
     */
    private int mangaId;
    private int referType;
    private String referParam;
    /**
     * Null until LoadMangaTask succeeds; every click handler and continueRead check it before
     * doing anything.
     */
    private ArticleInfo manga;
    /**
     * Set only by a successful loadDetail; openReader does nothing while it is null.
     */
    private MangaDetail mangaDetail;
    /**
     * Favorite state, read from the database by checkFavorite and flipped by
     * addFavorite/removeFavorite only when their save or remove reports success.
     */
    private boolean collected = false;

    /**
     * The extra keys must match the ones read in onCreate; passing mangaId 0 opens and immediately
     * closes the activity.
     */
    public static void start(Context context, int mangaId, int refer, String referParam) {
        Intent intent = new Intent(context, ActivityPreviewManga.class);
        intent.putExtra("pid", mangaId);
        intent.putExtra("refer", refer);
        intent.putExtra("refer_param", referParam);
        context.startActivity(intent);
    }

    /**
     * Inner class so it can drive the activity's status box and call showManga/loadDetail on the
     * UI thread in onPostExecute.
     */
    private class LoadMangaTask extends BaseAsyncTask<Void, Void, ArticleResponse> {
        private int mangaId;

        public LoadMangaTask(int mangaId) {
            this.mangaId = mangaId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            statusBox.showDefaultLoading();
        }

        @Override
        protected ArticleResponse doInBackground(Void... params) {
            return new ApiClient().getUserRecom(mangaId);
        }

        @Override
        protected void onPostExecute(ArticleResponse response) {
            super.onPostExecute(response);

            // Success needs a non-null response, code 0 and an article. Only then is the detail
            // loaded, using the article's own mangaId.
            if(response != null && response.code == 0 && response.article != null) {
                showManga(response.article);
                loadDetail(response.article.mangaId);
            } else {
                statusBox.hide();
                // Retry type 0 routes back through onRetry to loadManga.
                statusBox.showErrorRes(R.string.requestRetryTips, R.string.btnRetry,0);
            }
        }
    }

    private void showManga(ArticleInfo manga) {
        this.manga = manga;

        // Adds the preview fragment only once by tag, so a repeated successful load keeps the
        // existing fragment. commitAllowingStateLoss avoids the exception commit throws if the
        // task finishes after state was saved.
        if(getSupportFragmentManager().findFragmentByTag(FragmentPreviewMangaWeb.TAG_PREVIEW) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.web_view_container, FragmentPreviewMangaWeb.newPreviewInstance(manga.preview, true, 0), FragmentPreviewMangaWeb.TAG_PREVIEW)
                    .commitAllowingStateLoss();
        }

        // Favorite state is read before the icon is drawn, so the icon matches the database.
        checkFavorite();
        updateCollectIcon();
    }

    private void showFavToast(boolean collected) {
        Toast.makeText(ActivityPreviewManga.this,
                getString(collected ? R.string.detailFavTips : R.string.detailRemoveFavTips),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Intermediate onProgress results are ignored; only the final onLoaded result is stored. A
     * failure shows retry type 1.
     */
    private void loadDetail(int mangaId) {
        new ChapterOrderLoader(mangaId, new ChapterOrderLoader.Listener() {
            @Override
            public void onLoadStart() {
                statusBox.showDefaultLoading();
            }

            @Override
            public void onProgress(MangaDetail etagDetail, boolean fromCache) {
            }

            @Override
            public void onLoaded(MangaDetail etagDetail, boolean succ) {
                statusBox.hide();

                if(etagDetail != null && etagDetail.code == 0) {
                    mangaDetail = etagDetail;
                } else {
                    statusBox.showErrorRes(R.string.requestRetryTips, R.string.btnRetry,1);
                }
            }
        }).executeTask(new Void[0]);
    }

    /**
     * Must run after ButterKnife.bind, since it uses the bound views.
     */
    private void initViews() {
        toolbar.setNavigationOnClickListener(v -> collapseSheet());

        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);

        sheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        // The collapsed sheet leaves one toolbar height at the top, e.g. screen 1920 px and
        // toolbar 168 px gives a peek of 1752 px.
        sheetBehavior.setPeekHeight(screenHeight - toolbarHeight);
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        sheetBehavior.setBottomSheetCallback(new SheetCallback());

        // Switching to collapsed is posted, so it happens only after the sheet has been laid out
        // in its hidden state.
        bottomSheetView.post(() -> sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED));
        // Runs before every draw. A sheet top below y 0 shows the transparent close-button look;
        // at the top it shows the opaque bar, the manga title (once loaded) and a back icon.
        // Returning true lets the draw proceed.
        bottomSheetView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (bottomSheetView.getY() > 0) {
                    setTranslucentStatusBar(false);
                    statusBarBgView.setBackgroundColor(getResources().getColor(R.color.transparent));

                    toolbar.setTitle("");
                    toolbar.setNavigationIcon(R.drawable.ic_close_page);
                } else {
                    setTranslucentStatusBar(true);
                    statusBarBgView.setBackgroundColor(getResources().getColor(R.color.bg_main));

                    if(manga != null) {
                        toolbar.setTitle(manga.title);
                    }

                    toolbar.setNavigationIcon(R.drawable.ic_back);
                }

                return true;
            }
        });

        // Retry buttons in the status box call onRetry with the type given to showErrorRes.
        statusBox.setIDownloadStatusBoxBtn(this);
    }

    private class SheetCallback extends BottomSheetBehavior.BottomSheetCallback {
        @Override public void onStateChanged(View bottomSheet, int newState) {
            // Hidden is the only way the sheet closes, so reaching it finishes the activity with
            // no exit animation.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                finish();
                overridePendingTransition(0, R.anim.no_animation);
            }

            // The swipe-back gesture is enabled only while the sheet is fully expanded.
            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                getSwipeBackLayout().setEnableGesture(true);
            } else {
                getSwipeBackLayout().setEnableGesture(false);
            }
        }

        /**
         * Offset runs from -1 (hidden) through 0 (collapsed) to 1 (expanded). So (offset+1)/2*150
         * gives alpha 0, 75 and 150, shifted into the top byte to make black with that alpha.
         */
        @Override public void onSlide(View bottomSheet, float slideOffset) {
            // alpha of the dim overlay follows the slide offset
            touchOutsideView.setBackgroundColor((int) ((slideOffset + 1) / 2 * 150) << 24);
        }
    }

    /**
     * Save success decides the state, icon and toast. The stats event (action 1) is reported even
     * when the save fails.
     */
    private void addFavorite() {
        if(manga != null) {
            if (DownloadSync.saveItem(this, manga.mangaId, manga.mangaName, 0, "",
                    0, ImagePathUtil.defaultIfEmpty(manga.logoUrl, manga.logoDir), manga.lastUpdateChapterId, manga.lastUpdateTimeText,
                    null, null, manga.readMode, 0, true)) {
                collected = true;
                updateCollectIcon();
                showFavToast(true);
            }

            StatEvents.reportFavoriteAction(mangaId, manga.mangaId, 1, 60,
                    referParam);
        }
    }

    private void removeFavorite() {
        if(manga != null) {
            if (DownloadSync.removeItemAndSync(this, manga.mangaId, true)) {
                collected = false;
                updateCollectIcon();
                showFavToast(false);
            }

            // Reported with action 2, whether or not the removal succeeded.
            StatEvents.reportFavoriteAction(mangaId, manga.mangaId, 2, 60,
                    referParam);
        }
    }

    /**
     * Toggles the favorite based on the cached collected flag; it is ignored until the article has
     * loaded.
     */
    @OnClick(R.id.collect)
    void onClickCollect(View view) {
        if(manga != null) {
            if (collected) {
                removeFavorite();
            } else {
                addFavorite();
            }
        }
    }

    @OnClick(R.id.detail)
    void onClickDetail(View view) {
        // Stores chapterId + 1, the chapter number, in history before opening the detail page.
        if(manga != null) {
            // 记录历史
            MangaHistoryTable.saveHistory(ActivityPreviewManga.this, manga.mangaId, manga.chapterId + 1,
                    manga.mangaName, "", ImagePathUtil.defaultIfEmpty(manga.logoUrl, manga.logoDir),
                    manga.lastUpdateChapterId, manga.lastUpdateTimeText, manga.readMode);

            ActivityMangaDetail.start(ActivityPreviewManga.this, manga.mangaId, 60, "");
        }
    }

    @OnClick(R.id.touch_outside)
    void onClickTouchOutside(View view) {
        collapseSheet();
    }

    /**
     * Hides rather than collapses; SheetCallback then finishes the activity.
     */
    private void collapseSheet() {
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void loadManga() {
        new LoadMangaTask(mangaId).executeTask(new Void[0]);
    }

    /**
     * Finishes before setContentView when no id is given, so nothing is bound or registered in
     * that case.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeEnabled(true);
        setTranslucentStatusBar(false);

        mangaId = getIntent().getIntExtra("pid", 0);
        referType = getIntent().getIntExtra("refer", 0);
        referParam = getIntent().getStringExtra("refer_param");

        if(mangaId == 0) {
            finish();
            return;
        }

        setContentView(R.layout.act_preview_manga);
        // Swipe-back stays off until SheetCallback sees the expanded state.
        getSwipeBackLayout().setEnableGesture(false);
        ButterKnife.bind(this);

        initViews();
        loadManga();

        // Registered last, only on the normal path; onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    /**
     * Sizes the status bar background view to the top inset so it covers exactly the status bar
     * area.
     */
    @Override public void onInsetsChanged(int left, int top, int right, int bottom) {
        super.onInsetsChanged(left, top, right, bottom);
        statusBarBgView.getLayoutParams().height = top;
        statusBarBgView.requestLayout();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Needs manga to be non-null. If the database fails to open, collected keeps its previous
     * value.
     */
    private void checkFavorite() {
        final MangaHistoryTable db = new MangaHistoryTable();
        if (db.init(this)) {
            collected = DownloadSync.hasItem(db, manga.mangaId);
            db.release();
        }
    }

    private void updateCollectIcon() {
        int drawableId = collected ? R.drawable.ic_collected : R.drawable.ic_uncollected;
        collectBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
    }

    /**
     * Type 0 reloads the article; type 1 reloads only the detail, and only once an article is
     * present. Other values do nothing.
     */
    @Override public void onRetry(int retryType) {
        if (retryType == 0) {
            loadManga();
        } else {
            if(retryType == 1 && manga != null) {
                loadDetail(manga.mangaId);
            }
        }
    }

    /**
     * Returns silently unless both the article and its detail have loaded.
     */
    private void openReader() {
        if(manga == null || mangaDetail == null) {
            return;
        }

        Intent intent = new Intent(this, ActivityBukaReader.class);
        Bundle bundle = new Bundle();
        bundle.putInt("mid", manga.mangaId);
        bundle.putInt("netcond", -1);
        bundle.putString("share_url", mangaDetail.shareUrl);
        bundle.putString("share_detail_url", mangaDetail.detailShareUrl);
        bundle.putInt("ref", referType);
        // ref_param and comment_tips are added only when non-empty, while favorite_referparam is
        // always put, even when null.
        if (!TextUtils.isEmpty(referParam)) {
            bundle.putString("ref_param", referParam);
        }

        bundle.putInt("recomctrltype", mangaDetail.recomCtrlType);
        bundle.putString("recomctrlparam", mangaDetail.recomCtrlParam);
        bundle.putString("recomwords", mangaDetail.recomWords);
        bundle.putString("recomenter", mangaDetail.recomEnter);
        bundle.putInt("recomdelay", mangaDetail.recomDelay);

        bundle.putString("manga_logo_url", mangaDetail.logoPath);
        bundle.putString("manga_logo_dir", mangaDetail.logoDir);
        bundle.putInt("manga_lastup_cid", mangaDetail.lastUpdateCid);
        bundle.putString("manga_lastup_timeex", mangaDetail.lastUpdateTimeEx);
        bundle.putInt("manga_recomodeset", mangaDetail.readMode3);
        bundle.putInt("favorite_refer", referType);
        bundle.putString("favorite_referparam", referParam);
        bundle.putBoolean("comment_closed", mangaDetail.commentClosed);
        if(!TextUtils.isEmpty(mangaDetail.commentTips)) {
            bundle.putString("comment_tips", mangaDetail.commentTips);
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Back hides the sheet so the close goes through SheetCallback instead of finishing directly.
     */
    @Override public void onBackPressed() {
        collapseSheet();
    }

    @Override public void onPageStarted(String url, boolean isFirst) {

    }

    @Override public void onReceivedTitle(String title) {

    }

    /**
     * Returns false for every URL.
     */
    @Override public boolean shouldOverrideUrl(String url) {
        return false;
    }

    @Override public void onPageFinished() {

    }

    /**
     * Favorites the manga if needed, records history and finishes. It then starts the detail page
     * and, when the detail is loaded, the reader, so the reader opens above the detail page.
     */
    public void continueRead() {
        if(manga != null) {
            if(!collected) {
                addFavorite();
            }

            MangaHistoryTable.saveHistory(this, manga.mangaId, manga.chapterId + 1,
                    manga.mangaName, "", ImagePathUtil.defaultIfEmpty(manga.logoUrl, manga.logoDir),
                    manga.lastUpdateChapterId, manga.lastUpdateTimeText, manga.readMode);
            finish();

            ActivityMangaDetail.start(this, manga.mangaId, 60, "");
            openReader();
        }
    }

    /**
     * Delivered on the main thread. It acts only when the event's manga id and chapter number both
     * match the shown article.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContinueReadEvent(ContinueReadEvent event) {
        // The chapterId carried here is the chapter
        // number (chapterIndex + 1).
        if(manga != null && event.mangaId == manga.mangaId && event.chapterId == manga.chapterId+1) {
            continueRead();
        }
    }

    /**
     * Re-reads favorite state on each resume so the icon reflects changes made on other screens.
     */
    @Override protected void onResume() {
        super.onResume();

        if(manga != null) {
            checkFavorite();
            updateCollectIcon();
        }
    }
}
