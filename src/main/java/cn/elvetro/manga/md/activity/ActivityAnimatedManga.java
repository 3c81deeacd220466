/*
 * Supplies the parent detail screen's hooks with a pull-to-refresh episode list. initContent takes
 * the inner grid, adds the inherited header above the episodes and registers this activity for
 * refresh and chapter callbacks. A pull down calls loadDetail. onLoaded then ends the refresh
 * indicator after the parent's handling has run. showDetail hands the sections to the grid and
 * expands them all.
 */
package cn.elvetro.manga.md.activity;

import android.content.Context;
import android.content.Intent;
import android.widget.AbsListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;

import cn.elvetro.manga.logic.MangaDetail;
import cn.elvetro.manga.logic.SectionInfo;
import cn.elvetro.manga.md.widget.PTRAnimatedMangaDetailGrid;
import cn.elvetro.manga.ui.ViewDetailGrid;
import cn.elvetro.wbk.ui.R;

/**
 * The detail page of an animated manga: the header above its episodes in a list that reloads the
 * detail when pulled down. Opened by AnimatedMangaRoute, links and lists with the extras "mid",
 * "ref" and "ref_param".
 */
public class ActivityAnimatedManga extends ActivityMangaDetail implements ViewDetailGrid.DetailGridCallback,
        PullToRefreshBase.OnRefreshListener2 {
    private PTRAnimatedMangaDetailGrid refreshGrid;
    private ViewDetailGrid episodeGrid;

    /**
     * readExtras reads these same keys back. A missing "mid" or "ref" reads as 0.
     */
    public static void launch(Context context, int mangaId, int refer, String referParam) {
        Intent intent = new Intent(context, ActivityAnimatedManga.class);
        intent.putExtra("mid", mangaId);
        intent.putExtra("ref", refer);
        intent.putExtra("ref_param", referParam);
        context.startActivity(intent);
    }

    @Override
    protected int layoutRes() {
        return R.layout.act_animated_manga;
    }

    @Override
    protected void readExtras() {
        mangaId = getIntent().getIntExtra("mid", 0);
        refer = getIntent().getIntExtra("ref", 0);
        referParam = getIntent().getStringExtra("ref_param");
    }

    @Override
    protected void initContent() {
        refreshGrid = (PTRAnimatedMangaDetailGrid) findViewById(R.id.detail_grid);
        refreshGrid.setOnRefreshListener(this);
        episodeGrid = (ViewDetailGrid) refreshGrid.getRefreshableView();
        // Set before addHeaderView, so inside the list the header spans the full width and takes
        // its content's height.
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        episodeGrid.addHeaderView(headerView);
        episodeGrid.init();
        episodeGrid.setIViewDetailGrid(this);
    }

    @Override
    protected void showDetail(MangaDetail detail, ArrayList<SectionInfo> sections) {
        episodeGrid.setDataSource(sections);
        episodeGrid.expandAll();
    }

    @Override
    protected void showLastRead(int chapterId) {
        // chapterId is not used here; the whole grid is refreshed instead.
        episodeGrid.refresh();
    }

    @Override
    public void onLoaded(MangaDetail detail, boolean load) {
        super.onLoaded(detail, load);
        refreshGrid.onRefreshComplete();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        loadDetail();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Pulling up loads nothing, so the indicator is ended at once.
        refreshGrid.onRefreshComplete();
    }

    @Override
    public int getChapterState(int chapterId) {
        // Every chapter reports state 0.
        return 0;
    }

    @Override
    public void onChapterClick(int chapterId) {
        openReader(chapterId);
    }

    /**
     * Layout and selection changes need no handling on this screen.
     */
    @Override
    public void onLayoutChanged() {
    }

    @Override
    public void onSelectionChanged(int selNum, int pendingNum, int total, boolean updateNow) {
    }
}
