/*
 * Shows the user's favorite manga in a grid and keeps their read progress current. A load runs
 * LoadTask first, which reads collected and unread history rows off the UI thread and hands both
 * lists to the adapter; its callback then calls requestLoad. requestLoad either asks
 * ReadSyncManager to sync or goes through refreshData to startLoad. startLoad runs a
 * ChapterBatchLoader over the adapter's favorite ids and feeds partial progress back into the
 * adapter. Sync callbacks push record changes to the adapter on the UI thread, and the loading
 * flag and lastLoadTime are shared between these paths to throttle reloads.
 */
package cn.elvetro.manga.md.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.elvetro.manga.logic.BookshelfItem;
import cn.elvetro.manga.logic.ChapterBatchLoader;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.ReadSyncManager;
import cn.elvetro.manga.logic.StatEvents;
import cn.elvetro.manga.logic.UserMangaRecord;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.adapter.favorite.FavoriteAdapter;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.ViewUtils;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentFavorite extends FragmentMainPage {
    public static final String TAG = FragmentFavorite.class.getSimpleName();

    private LoadTask loadTask;
    private FragmentViewTracker pageTracker;
    private SwipeRefreshLayout refreshLayout;
    private FavoriteAdapter adapter = new FavoriteAdapter();
    private SpanLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private TextView titleView;
    private TextView tipsView;
    private View contentView;
    private View tabView;

    private ChapterBatchLoader loader;
    private LoaderListener loadListener = new LoaderListener();
    private FavoriteObserver dataObserver = new FavoriteObserver();
    private FavoriteListener favoriteListener = new FavoriteListener();

    /**
     * True from startLoad until LoaderListener.onFinished; while set, refreshData returns at once
     * instead of starting a second batch load.
     */
    private boolean loading = false;
    /**
     * elapsedRealtime value of the last batch load that got past the throttle; zero means none has
     * run yet, so the first load is never skipped.
     */
    private long lastLoadTime = 0;
    /**
     * Counts started loads; only the value zero makes loadData take the forced path that also
     * shows the spinner.
     */
    private int loadCount = 0;
    private int finishedLoads = 0;
    /**
     * Set in onCreate (4 columns on tablets, 3 otherwise), which runs before onCreateView, so it
     * is ready when initViews builds the layout manager.
     */
    private int spanCount;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        pageTracker = new FragmentViewTracker(this, "favorite");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ReadSyncManager.getInstance().addListener(favoriteListener);
        spanCount = DisplayUtil.isTablet(getActivity()) ? 4 : 3;

        adapter.registerAdapterDataObserver(dataObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ReadSyncManager.getInstance().removeListener(favoriteListener);

        // Cancelling a running AsyncTask means its onPostExecute is not delivered, so no adapter
        // update arrives after destruction.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (loader != null) {
            loader.cancelLoad(true);
            // Detaching the listener keeps a loader that is still finishing from calling back into
            // this destroyed fragment.
            loader.setListener(null);
            loader = null;
        }
        adapter.unregisterAdapterDataObserver(dataObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        pageTracker.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        StatEvents.reportFavList(getFavoriteIds(), getActivity());
        loadDataIfReady(true);
        pageTracker.resume();
    }

    /**
     * Called when the fragment's visibility changes
     * @param isVisibleToUser Reports whether the fragment's new state is currently visible to the user.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // pageTracker is created in onAttach, and this hint can arrive before that, hence the null
        // check.
        if (pageTracker != null) {
            pageTracker.setVisible(isVisibleToUser);
        }
        visibleToUser = isVisibleToUser;
        loadDataIfReady(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is cached, so a later onCreateView returns the same view and initViews
        // runs only once per fragment instance.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_favorite, container, false);
            initViews(contentView);
        }
        return contentView;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        initTabView(inflater, container);
        return tabView;
    }

    private void initTabView(LayoutInflater inflater, ViewGroup container) {
        if (tabView == null) {
            tabView = inflater.inflate(R.layout.item_main_tab_common, container, false);
            titleView = tabView.findViewById(R.id.title);
            titleView.setText(R.string.my_favorite);
        }
    }

    @Override
    public void loadData() {
        // The first load passes true for both arguments, which skips the five-minute throttle and
        // shows the spinner; later loads pass false, so they are throttled and leave the spinner
        // as it is when skipped.
        if (loadCount == 0) {
            startLoadTask(() -> requestLoad(true, true));
            setRefreshing(true);
        } else {
            startLoadTask(() -> requestLoad(false, false));
        }
        ++loadCount;
    }

    /**
     * stopRefresh only decides whether the spinner is cleared when the load is skipped; a load
     * that starts clears it in onFinished.
     */
    private void refreshData(boolean userAction, boolean stopRefresh) {
        if (loading) {
            if (stopRefresh)
                stopRefreshing();
            return;
        }
        // Example: lastLoadTime 1,000,000 and clock 1,200,000 give a gap of 200,000 ms, below
        // 300,000, so a non-user call returns without loading.
        long clock = SystemClock.elapsedRealtime();
        // skip reloading within five minutes of the last load unless forced
        if (!userAction && lastLoadTime != 0 && Math.abs(clock - lastLoadTime) < 300_000) {
            if (stopRefresh)
                stopRefreshing();
            return;
        }
        // Updated before startLoad, so even a call that finds no favorites counts as a load for
        // the throttle.
        lastLoadTime = clock;
        startLoad();
    }

    private void startLoad() {
        // The batch loader only runs while the adapter holds favorites. An empty list just clears
        // the spinner and keeps lastLoadTime updated.
        if (isAdapterEmpty()) {
            stopRefreshing();
            return;
        }

        // Only the newest loader's results should reach the adapter, so any earlier one is
        // cancelled first.
        if (loader != null) {
            loader.cancelLoad(true);
        }
        if (getContext() != null) {
            // Set here as well as in onStart, so a refresh arriving before the loader reports its
            // start still sees a load in progress.
            loading = true;
            loader = new ChapterBatchLoader(getContext());
            loader.setListener(loadListener);
            loader.loadInBackground(getFavoriteIds());
        }
    }

    private int[] getFavoriteIds() {
        return adapter.getFavoriteIds();
    }

    private void stopRefreshing() {
        setRefreshing(false);
    }

    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            reloadFavorites();
        }
    }

    public void initViews(View view) {
        tipsView = view.findViewById(R.id.tips);
        recyclerView = view.findViewById(R.id.recycler_view);
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new RefreshListener());
        layoutManager = new SpanLayoutManager(getActivity(), spanCount);
        layoutManager.setSpanSizeLookup(new SpanSizeLookup());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Cancels an unfinished task so that only the latest task submits lists to the adapter and
     * runs its callback.
     */
    public void startLoadTask(Runnable callback) {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        if (getContext() != null) {
            loadTask = new LoadTask(callback);
            loadTask.executeTask(new Void[0]);
        }
    }

    private class LoadTask extends BaseAsyncTask {
        private List<MangaHistoryTable.HistoryItem> cachedItems = new ArrayList<>();
        private List<MangaHistoryTable.HistoryItem> otherItems = new ArrayList<>();
        private Runnable callback;

        public LoadTask(Runnable callback) {
            this.callback = callback;
        }

        /**
         * Runs on the background thread; if database init fails, both lists stay empty and the
         * adapter receives empty lists.
         */
        protected Void doLoad(Void... voids) {
            MangaHistoryTable database = new MangaHistoryTable();
            if (database.init(getContext())) {
                MangaHistoryTable.HistoryItem[] collect = database.queryCollectedSorted();
                if (collect != null && collect.length > 0) {
                    Collections.addAll(cachedItems, collect);
                }
                MangaHistoryTable.HistoryItem[] unCollect = database.queryUnreadSorted();
                if (unCollect != null && unCollect.length > 0) {
                    Collections.addAll(otherItems, unCollect);
                }
                database.release();
            }
            return null;
        }

        /**
         * Runs on the UI thread. The adapter is filled before the callback runs, so requestLoad
         * and isAdapterEmpty see the freshly loaded favorites.
         */
        protected void onLoaded(Void result) {
            super.onPostExecute(result);
            adapter.submitRefresh(cachedItems, otherItems);
            if (callback != null) {
                callback.run();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doLoad((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoaded((Void) result);
        }
    }

    /**
     * Posting to the layout's queue runs the change on the UI thread, so callers on any thread may
     * use it; before the views exist it does nothing.
     */
    public void setRefreshing(boolean refresh) {
        if (refreshLayout != null) {
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(refresh);
                }
            });
        }
    }

    /**
     * The first argument becomes refreshData's userAction, which bypasses the throttle, and the
     * second becomes its stopRefresh.
     */
    public void requestLoad(boolean init, boolean userAction) {
        UserSession userSession = UserSession.getInstance();
        // When a sync is due, no batch load is started here; loading continues from
        // FavoriteListener.onSyncResult once the sync reports back.
        if (userSession.shouldSync()) {
            ReadSyncManager.getInstance().requestSync();
            return;
        }

        refreshData(init, userAction);
    }

    /**
     * Scrolls to the top, shows the spinner and forces a reload that ignores the throttle.
     */
    @Override
    public void onTabReselected() {
        ViewUtils.scrollToTop(recyclerView, layoutManager);
        setRefreshing(true);
        reloadFavorites();
    }

    public void runOnUiThread(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    /**
     * Grid layout manager with predictive item animations turned off.
     */
    private static class SpanLayoutManager extends GridLayoutManager {
        public SpanLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

    /**
     * Receives ReadSyncManager callbacks and moves each adapter update onto the UI thread through
     * runOnUiThread, which drops the work once the fragment has no activity.
     */
    private class FavoriteListener implements ReadSyncManager.SyncListener {
        @Override
        public void onSyncResult(int source, String message, boolean hasError) {
            runOnUiThread(() -> {
                // With favorites already shown, a finished sync only clears the spinner; with
                // none, it reloads, and a sync error passes true as userAction, so the throttle is
                // skipped.
                if (isAdapterEmpty()) {
                    refreshData(hasError, true);
                } else {
                    stopRefreshing();
                }
            });
        }

        @Override
        public void onSyncStateChanged(boolean completed) {

        }

        @Override
        public void onRecordsUpdated(SparseArray<BookshelfItem> newItem) {
            runOnUiThread(() -> adapter.submitDownloads(newItem));
        }

        @Override
        public void onRecordsRemoved(List<Integer> deletedId) {
            runOnUiThread(() -> adapter.submitRemovedIds(deletedId));
        }

        @Override
        public void onRecordsChanged(SparseArray<UserMangaRecord> changedItem) {
            runOnUiThread(() -> adapter.submitChapterInfo(changedItem));
        }
    }

    /**
     * Tracks batch loader progress: partial results update read progress in the adapter, and
     * onFinished clears the loading flag and the spinner.
     */
    private class LoaderListener implements ChapterBatchLoader.BatchListener {
        @Override
        public void onPartialResult(SparseArray<MangaHistoryTable.HistoryItem> items) {
            adapter.submitReadProgress(items);
        }

        @Override
        public void onResult(SparseArray<MangaHistoryTable.HistoryItem> items) {

        }

        @Override
        public void onStart() {
            loading = true;
        }

        /**
         * finishedLoads counts completed batches; the total and success counts passed in are not
         * used.
         */
        @Override
        public void onFinished(int total, int successCount, boolean hasCache) {
            loading = false;
            stopRefreshing();
            ++finishedLoads;
        }
    }

    /**
     * Every change to the adapter's data schedules a small scroll nudge on the list 500 ms later.
     */
    private class FavoriteObserver extends RecyclerView.AdapterDataObserver {
        private void scrollListLater() {
            recyclerView.postDelayed(() -> ViewUtils.nudgeScroll(recyclerView), 500);
        }

        @Override
        public void onChanged() {
            scrollListLater();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            scrollListLater();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            scrollListLater();
        }

        @Override
        public void onItemRangeMoved(int positionStart, int itemCount, int itemMoved) {
            scrollListLater();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            scrollListLater();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            scrollListLater();
        }
    }

    /**
     * True when the adapter has no favorite items; startLoad then skips the batch loader and
     * onSyncResult reloads instead of stopping.
     */
    public boolean isAdapterEmpty() {
        return !adapter.hasFavoriteItems();
    }

    /**
     * Same forced path as the first loadData call but without showing the spinner itself; raising
     * loadCount sends later loadData calls down the throttled path.
     */
    protected void reloadFavorites() {
        startLoadTask(() -> requestLoad(true, true));
        ++loadCount;
    }

    private class SpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            int spanType = adapter.getItemViewType(position);
            // View types 1 and 2 fill a whole row and every other type takes one cell; on a phone,
            // with spanCount 3, a type 1 item spans all 3 columns.
            return (spanType == 1 || spanType == 2) ? spanCount : 1;
        }
    }
}
