/*
 * Shows one manga's detail page and drives reading, favouriting and chapter downloads from it.
 * onCreate reads the manga id from the intent, builds the header, chapter preview and footer into
 * one scroll view, then starts a ChapterOrderLoader; its onProgress and onLoaded callbacks store
 * the MangaDetail in mangaDetail and render it through applyDetail. The favourite flag and last
 * read chapter come from MangaHistoryTable after each rendered load and on every onResume.
 * Download mode swaps the scroll view for the full chapter grid, binds ServiceMain lazily and
 * queues the selected chapters through its BookshelfManager. Back presses leave download mode
 * first, then the grid, and only then the activity.
 */
package cn.elvetro.manga.md.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import cn.elvetro.common.display.ImageSampler;
import cn.elvetro.manga.logic.DownloadInfoDao;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.ChapterInfo;
import cn.elvetro.manga.logic.ChapterOrderLoader;
import cn.elvetro.manga.logic.DownloadSync;
import cn.elvetro.manga.logic.MangaDetail;
import cn.elvetro.manga.logic.SectionInfo;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.dialog.RateDialog;
import cn.elvetro.manga.md.fragment.FragmentNewDetailAddTag;
import cn.elvetro.manga.md.widget.DetailFooterView;
import cn.elvetro.manga.md.widget.DetailHeaderView;
import cn.elvetro.manga.md.widget.NewDetailChapterView;
import cn.elvetro.manga.md.widget.PageChangeCallback;
import cn.elvetro.manga.md.widget.ViewMangaChapterGrid;
import cn.elvetro.manga.service.DownloadContracts;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.ui.ActivityAuthor;
import cn.elvetro.manga.ui.ActivityBukaReader;
import cn.elvetro.manga.ui.BukaTranslucentFragmentActivity;
import cn.elvetro.manga.ui.UnitFormatter;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.manga.util.FileSizeFormatter;
import cn.elvetro.wbk.ui.R;

/**
 * A manga's detail page: the header (cover, author, rating, tags, favourite, read), the first
 * chapters with a "more" link to the whole chapter grid, and the related manga below. Opened by
 * routes, links, notices and lists with the extras "mangaId", "ref" and "ref_param".
 */
public class ActivityMangaDetail extends BukaTranslucentFragmentActivity implements DetailHeaderView.DetailHeaderClickListener,
        ViewMangaChapterGrid.DetailGridListener, NewDetailChapterView.MoreChapterListener, PageChangeCallback,
        ChapterOrderLoader.Listener, ViewDownloadStatusBox.RetryListener {
    /**
     * Read from the "mangaId" extra, 0 when it is missing; keys every history, favourite and
     * download lookup below.
     */
    protected int mangaId;
    protected int refer;
    protected String referParam;

    /**
     * Null until the first loader callback that carries a detail, and replaced by every later one;
     * most actions return early while it is null.
     */
    private MangaDetail mangaDetail;
    /**
     * The loader in flight; it is cancelled before a replacement starts and again in onDestroy.
     */
    private ChapterOrderLoader loadTask;
    private boolean favorited;
    /**
     * -1 means no read chapter is known; only values above 0 count as a read position, so a
     * history row with latestChapterId 0 leaves this unchanged.
     */
    private int lastReadChapter = -1;
    private String lastReadTitle = "";

    protected ViewDownloadStatusBox statusBox;
    private View detailScroll;
    protected DetailHeaderView headerView;
    private NewDetailChapterView chapterView;
    private DetailFooterView footerView;
    private ViewMangaChapterGrid chapterGrid;

    private View downloadBar;
    private TextView downloadSummary;
    private Button selectAllButton;
    private Button startDownloadButton;
    /**
     * Set only after the bound service connects and cleared on disconnect, so startDownload queues
     * nothing until then.
     */
    private DownloadContracts.BookshelfManager downloadService;
    /**
     * Non-null once bindDownloadService has run; it guards against a second bind and is what
     * onDestroy unbinds.
     */
    private ServiceConnection downloadConnection;

    public static void start(Context context, int mangaId, int refer, String referParam) {
        context.startActivity(newIntent(context, mangaId, refer, referParam));
    }

    /**
     * The extra keys here must match the ones readExtras reads back.
     */
    public static Intent newIntent(Context context, int mangaId, int refer, String referParam) {
        Intent intent = new Intent(context, ActivityMangaDetail.class);
        intent.putExtra("mangaId", mangaId);
        intent.putExtra("ref", refer);
        intent.putExtra("ref_param", referParam);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layoutRes and readExtras are overridable hooks; a subclass layout must still provide
        // every view id looked up below.
        setContentView(layoutRes());
        readExtras();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        statusBox = (ViewDownloadStatusBox) findViewById(R.id.status_box);
        // The status box's retry button calls back onRetry, which restarts the loader.
        statusBox.setIDownloadStatusBoxBtn(this);
        // Created before initContent because initContent adds it to the content layout.
        headerView = new DetailHeaderView(this);
        headerView.setDetailHeaderClickListener(this);
        initContent();

        // Loading starts last, so loader callbacks find every view already in place.
        loadDetail();
    }

    protected int layoutRes() {
        return R.layout.act_manga_detail;
    }

    protected void readExtras() {
        // Missing extras give 0 for the id and the ref, and null for ref_param.
        mangaId = getIntent().getIntExtra("mangaId", 0);
        refer = getIntent().getIntExtra("ref", 0);
        referParam = getIntent().getStringExtra("ref_param");
    }

    /**
     * The header, the first chapters and the related manga in one scrolling page; "more" shows
     * the whole chapter grid.
     */
    protected void initContent() {
        detailScroll = findViewById(R.id.detail_scroll);
        LinearLayout content = (LinearLayout) findViewById(R.id.detail_content);
        chapterView = new NewDetailChapterView(this, null);
        chapterView.setIViewDetailGrid(this);
        chapterView.setMoreChapterListener(this);
        footerView = new DetailFooterView(this);
        content.addView(headerView);
        content.addView(chapterView);
        content.addView(footerView);

        chapterGrid = (ViewMangaChapterGrid) findViewById(R.id.chapter_grid);
        chapterGrid.initLayout();
        chapterGrid.setIViewDetailGrid(this);

        downloadBar = findViewById(R.id.download_bar);
        downloadSummary = (TextView) findViewById(R.id.download_summary);
        selectAllButton = (Button) findViewById(R.id.select_all);
        startDownloadButton = (Button) findViewById(R.id.start_download);
        View.OnClickListener downloadClicks = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.download:
                        // The download button toggles: it enters download mode while the bar is
                        // hidden and leaves it while the bar shows.
                        setDownloadMode(downloadBar.getVisibility() != View.VISIBLE);
                        break;
                    case R.id.select_all:
                        // Select all works as a toggle: with any chapter selected it clears the
                        // selection, with none it selects every available chapter.
                        if (chapterGrid.getSelChapterNum() > 0) {
                            chapterGrid.clearSelection();
                        } else {
                            chapterGrid.selectAllAvailable();
                        }
                        break;
                    case R.id.start_download:
                        startDownload();
                        break;
                }
            }
        };
        findViewById(R.id.download).setOnClickListener(downloadClicks);
        selectAllButton.setOnClickListener(downloadClicks);
        startDownloadButton.setOnClickListener(downloadClicks);
    }

    /**
     * The chapter grid's download mode: the whole grid, chapters not downloaded yet selectable,
     * and the bar with the selection and the download button.
     */
    protected void setDownloadMode(boolean downloadMode) {
        // Ignored until a detail has loaded, since the grid only gets chapters in showDetail.
        if (mangaDetail == null) return;
        if (downloadMode) {
            // Binding starts on entering the mode; until the service connects, startDownload
            // returns without queuing anything.
            bindDownloadService();
            // Reuses the "more" handler to hide the scroll view and show the full grid.
            onMoreChapterClick();
        }
        downloadBar.setVisibility(downloadMode ? View.VISIBLE : View.GONE);
        chapterGrid.setDownloadMode(downloadMode);
        if (!downloadMode) {
            // Leaving the mode resets the grid layout, but the grid stays visible until a back
            // press.
            chapterGrid.resetLayout();
        }
        // Refreshes the bar's summary and button states from the grid's current selection.
        onSelectionUpdated(chapterGrid.getSelChapterNum(), 0, chapterGrid.getSelTotalSize(), false);
    }

    private void bindDownloadService() {
        if (downloadConnection != null) return;
        downloadConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Only a binder that implements ServiceProvider yields a manager; any other binder
                // leaves downloadService null.
                if (service instanceof DownloadContracts.ServiceProvider) {
                    downloadService = ((DownloadContracts.ServiceProvider) service).getBookshelfManager();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                downloadService = null;
            }
        };
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(new Intent(this, ServiceMain.class), downloadConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Hands the selected chapters to the download service at the grid's download quality.
     */
    private void startDownload() {
        if (downloadService == null || mangaDetail == null) return;
        int quality = chapterGrid.getDownQuality();
        int count = 0;
        // Walks sections rebuilt from the detail and asks the grid per chapter whether it is
        // selected, using each ChapterInfo's mangaId field.
        for (SectionInfo section : buildSections(mangaDetail)) {
            for (ChapterInfo info : section.items) {
                if (chapterGrid.isChapterSelected(info.mangaId)) {
                    int scaleBits = ImageSampler.getScaleBits(this, quality, info.pageCount);
                    // Counts only tasks the service reports as added: with 5 chapters selected and
                    // 2 refused, the toast reports 3.
                    if (downloadService.addDownloadTask(mangaId, info.mangaId, mangaDetail.name, info.title, "", 0, scaleBits)) {
                        count++;
                    }
                }
            }
        }
        if (count > 0) {
            Toast.makeText(this, getString(R.string.detail_download_added, count), Toast.LENGTH_SHORT).show();
        }
        // Hiding the bar first makes the following back press take the grid branch, so the user
        // returns to the detail scroll instead of closing the page.
        setDownloadMode(false);
        onBackPressed();
    }

    /**
     * Shows a loaded detail and its chapter sections.
     */
    protected void showDetail(MangaDetail detail, ArrayList<SectionInfo> sections) {
        detailScroll.setVisibility(View.VISIBLE);
        chapterView.setDataSource(sections);
        chapterGrid.setChapters(sections, false);
        // The related manga array is wrapped as a list; a null array is passed on as null.
        footerView.setData(mangaId, detail.recomMangas == null ? null : java.util.Arrays.asList(detail.recomMangas), null);
    }

    /**
     * Marks the last read chapter in the chapter views.
     */
    protected void showLastRead(int chapterId) {
        chapterView.setLastChapter(chapterId);
        chapterGrid.setLastChapter(chapterId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading on each resume lets the favourite button and read progress pick up changes
        // made in the reader or other screens.
        loadLocalState();
    }

    @Override
    protected void onDestroy() {
        // Cancel the pending loader and release the service connection before the activity goes.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (downloadConnection != null) {
            unbindService(downloadConnection);
            downloadConnection = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Checked in this order: download mode, then the full grid, then the default back
        // behaviour; the null checks cover a back press before initContent has found the views.
        if (downloadBar != null && downloadBar.getVisibility() == View.VISIBLE) {
            setDownloadMode(false);
            return;
        }
        if (chapterGrid != null && chapterGrid.getVisibility() == View.VISIBLE) {
            chapterGrid.setVisibility(View.GONE);
            detailScroll.setVisibility(View.VISIBLE);
            return;
        }
        super.onBackPressed();
    }

    protected void loadDetail() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // A new loader per call, with this activity receiving onLoadStart, onProgress and
        // onLoaded.
        loadTask = new ChapterOrderLoader(mangaId, this);
        loadTask.executeTask(new Void[0]);
    }

    /**
     * Reads the favourite flag and the last read chapter from the local database.
     */
    private void loadLocalState() {
        MangaHistoryTable cdb = new MangaHistoryTable();
        // If the database fails to open, the previous favourite and last read values are still
        // pushed to the header below.
        if (cdb.init(this)) {
            MangaHistoryTable.HistoryItem item = cdb.queryByMid(mangaId);
            if (item != null && item.latestChapterId != 0) {
                lastReadChapter = item.latestChapterId;
                lastReadTitle = item.latestChapterName;
            }
            // The favourite flag is whether DownloadSync.hasItem finds this manga through the same
            // table handle, so it must run before release.
            favorited = DownloadSync.hasItem(cdb, mangaId);
            cdb.release();
        }
        headerView.setFavBtnStatus(favorited);
        // Read progress is shown only for a positive chapter id.
        if (lastReadChapter > 0) {
            headerView.setReadProgress(lastReadChapter, lastReadTitle);
            showLastRead(lastReadChapter);
        }
    }

    /**
     * The links of the detail in one chapter section, newest first as the server sends them.
     */
    protected ArrayList<SectionInfo> buildSections(MangaDetail detail) {
        ArrayList<SectionInfo> sections = new ArrayList<SectionInfo>();
        // Always exactly one section, left empty when the detail has no links.
        SectionInfo section = new SectionInfo(getString(R.string.detail_chapters));
        if (detail.links != null) {
            for (MangaDetail.Link link : detail.links) {
                // Without a title the long title falls back to the link index, e.g. index 12 gives
                // "12", while the short title falls back to UnitFormatter's text for the chapter
                // id.
                String title = !TextUtils.isEmpty(link.title) ? link.title : String.valueOf(link.index);
                String shortTitle = !TextUtils.isEmpty(link.title) ? link.title : UnitFormatter.formatUnit(this, link.chapterId);
                section.items.add(new ChapterInfo(link.chapterId, link.index, link.title, shortTitle, title, link.type,
                        link.resSizes, link.resSupport, 0, 0));
            }
        }
        sections.add(section);
        return sections;
    }

    private void applyDetail(MangaDetail detail) {
        // Stored before rendering, so actions triggered from the new views already see this
        // detail.
        mangaDetail = detail;
        statusBox.hide();
        setTitle(detail.name);
        headerView.setData(mangaId, detail);
        showDetail(detail, buildSections(detail));
        // Runs after the header gets its data, so the favourite state and read progress are
        // applied on top of the fresh header.
        loadLocalState();
    }

    /**
     * Linear search through freshly built sections; null when no detail is loaded or no chapter
     * matches.
     */
    private ChapterInfo findChapter(int chapterId) {
        if (mangaDetail == null) return null;
        for (SectionInfo section : buildSections(mangaDetail)) {
            for (ChapterInfo info : section.items) {
                if (info.mangaId == chapterId) return info;
            }
        }
        return null;
    }

    protected void openReader(int chapterId) {
        ChapterInfo chapter = findChapter(chapterId);
        // An id not found in the loaded detail opens nothing and writes no history.
        if (chapter == null) return;

        ChapterOrderLoader.saveOrder(mangaId, mangaDetail, false);
        MangaHistoryTable cdb = new MangaHistoryTable();
        if (cdb.init(this)) {
            MangaHistoryTable.HistoryItem item = cdb.queryByMid(mangaId);
            // The first read of a manga inserts its history row; later reads update the row only
            // when the chapter changed.
            if (item == null) {
                cdb.insertHistory(mangaId, mangaDetail.name, chapterId, chapter.coverUrl, 0, mangaDetail.logoPath,
                        mangaDetail.lastUpdateCid, mangaDetail.lastUpdateTimeEx, mangaDetail.readMode3, 0);
            } else if (item.latestChapterId != chapterId) {
                cdb.updateHistoryChapter(mangaId, chapterId, 0, chapter.coverUrl);
            }
            cdb.release();
        }

        Intent intent = new Intent(this, ActivityBukaReader.class);
        Bundle extras = new Bundle();
        extras.putInt("mid", mangaId);
        extras.putBoolean("recomAfterReading", false);
        extras.putInt("netcond", -1);
        if (!TextUtils.isEmpty(mangaDetail.shareUrl)) {
            extras.putString("share_url", mangaDetail.shareUrl);
        }
        intent.putExtras(extras);
        startActivity(intent);
    }

    @Override
    public void onLoadStart() {
        // The loading indicator shows only before the first detail; a reload keeps the current
        // content on screen.
        if (mangaDetail == null) {
            statusBox.showDefaultLoading();
        }
    }

    @Override
    public void onProgress(MangaDetail detail, boolean load) {
        // Every non-null intermediate result is rendered at once, so the page fills before loading
        // ends.
        if (detail != null) {
            applyDetail(detail);
        }
    }

    @Override
    public void onLoaded(MangaDetail detail, boolean load) {
        if (detail != null) {
            applyDetail(detail);
        } else if (mangaDetail == null) {
            statusBox.showErrorRes(R.string.detailLoadErrText, R.string.btnRetry, 0);
        }
    }

    @Override
    public void onRetry(int id) {
        loadDetail();
    }

    @Override
    public void onAuthorClick(String authorText) {
        if (!TextUtils.isEmpty(authorText)) {
            Intent intent = new Intent(this, ActivityAuthor.class);
            intent.putExtra("author", authorText);
            startActivity(intent);
        }
    }

    /**
     * The rating bar of the header opens the rating dialog.
     */
    @Override
    public void onRateClick() {
        new RateDialog(this, mangaId).show();
    }

    @Override
    public void onReadClick() {
        if (mangaDetail == null) return;
        // Resumes at the last read chapter; otherwise opens the chapter of the final entry in
        // links, e.g. links[29] of 30.
        if (lastReadChapter > 0) {
            openReader(lastReadChapter);
        } else if (mangaDetail.links != null && mangaDetail.links.length > 0) {
            openReader(mangaDetail.links[mangaDetail.links.length - 1].chapterId);
        }
    }

    @Override
    public void onFavClick(boolean isFavorited) {
        if (mangaDetail == null) return;
        // Decides from the favorited field and changes it only when the DownloadSync call reports
        // success.
        if (favorited) {
            if (DownloadSync.removeItemAndSync(this, mangaId, true)) {
                favorited = false;
                Toast.makeText(this, R.string.detailRemoveFavTips, Toast.LENGTH_SHORT).show();
            }
        } else if (DownloadSync.saveItem(this, mangaId, mangaDetail.name, 0, "", 0, mangaDetail.logoPath,
                mangaDetail.lastUpdateCid, mangaDetail.lastUpdateTimeEx, null, null, mangaDetail.readMode3, 0, true)) {
            favorited = true;
            Toast.makeText(this, R.string.detailFavTips, Toast.LENGTH_SHORT).show();
        }
        // Always re-syncs the button, so after a failed call it shows the unchanged state.
        headerView.setFavBtnStatus(favorited);
    }

    @Override
    public void onLoginClick() {
        ActivityUserLogin.start(this);
    }

    @Override
    public void onFreeReadHelpClick() {
    }

    /**
     * The last tag of the header adds a tag; it needs a logged-in user.
     */
    @Override
    public void onLastTagClick() {
        // A logged-out user is sent to login instead of the tag dialog.
        if (!UserSession.getInstance().isLoggedIn()) {
            ActivityUserLogin.start(this);
            return;
        }
        // Colour 0 is passed while no detail is loaded.
        int color = mangaDetail == null ? 0 : mangaDetail.accentColor;
        FragmentNewDetailAddTag.newInstance(mangaId, color).show(getSupportFragmentManager(), FragmentNewDetailAddTag.TAG);
    }

    @Override
    public void onMoreChapterClick() {
        detailScroll.setVisibility(View.GONE);
        chapterGrid.setVisibility(View.VISIBLE);
    }

    @Override
    public int resolveIndex(int currentPosition) {
        // Positions map to themselves.
        return currentPosition;
    }

    @Override
    public void onPageSelected(int chapterId) {
        openReader(chapterId);
    }

    @Override
    public void onGridResized() {
    }

    @Override
    public void onSelectionSummary(int selectedChapterNum, int selectedTotalSize) {
        // Forwards to onSelectionUpdated with 0 unselected chapters.
        onSelectionUpdated(selectedChapterNum, 0, selectedTotalSize, false);
    }

    @Override
    public void onSelectionUpdated(int selectedChapterNum, int unselectedChapterNum, int selectedTotalSize, boolean forSelectAll) {
        downloadSummary.setText(getString(R.string.detail_download_summary, selectedChapterNum,
                FileSizeFormatter.formatBytes(selectedTotalSize)));
        // The label follows the select-all toggle in initContent: "cancel" while anything is
        // selected.
        selectAllButton.setText(selectedChapterNum > 0 ? R.string.cancel_select_all : R.string.select_all);
        // Download stays disabled while the selection is empty.
        startDownloadButton.setEnabled(selectedChapterNum > 0);
    }

    @Override
    public void onChapterClick(int chapterId) {
        openReader(chapterId);
    }

    /**
     * The chapter's row in the download table (3 downloaded, others queued or paused), 0 for none.
     */
    @Override
    public int getChapterStatus(int localId) {
        // If the download table cannot be made ready, the chapter counts as having no row and gets
        // 0.
        DownloadInfoDao.DownloadInfo info = DownloadInfoDao.getInstance().ensureReady(this)
                ? DownloadInfoDao.getInstance().queryItem(mangaId, localId) : null;
        return info == null ? 0 : info.status;
    }
}
