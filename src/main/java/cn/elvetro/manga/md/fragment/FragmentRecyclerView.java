/*
 * Loads a paged list into a RecyclerView in the background and tracks paging for subclasses, which
 * implement requestData to fetch one page and appendData to show it. The first onVisible (called
 * from onResume) runs reload, which shows loading and starts a LoadTask with reset true. The
 * task's onPostExecute clears the loading flag, hides loading, records hasMore and pageOffset,
 * then calls onLoadEmpty or onLoadFailed. Scrolling near the end calls loadMore for the next
 * offset, and a swipe calls refresh, which starts again at offset 0. Bundle arguments read in
 * onCreate turn on swipe refresh, the loading style, and the error and empty boxes.
 */
package cn.elvetro.manga.md.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.elvetro.manga.md.model.ResultHolder;
import cn.elvetro.manga.ui.BukaBaseSupportFragment;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.wbk.ui.R;

public abstract class FragmentRecyclerView<T> extends BukaBaseSupportFragment implements ViewDownloadStatusBox.RetryListener {
    protected boolean swipeToRefresh = false;
    /**
     * Value 1 shows loading with the SwipeRefreshLayout spinner; any other value uses the status
     * box's default loading view (see showLoading).
     */
    protected int loadingType = 1;
    protected boolean showErrorBox = false;
    protected boolean showEmptyView = false;
    protected String emptyText = "";

    private View rootView;

    protected FrameLayout mainLayout;
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout refreshLayout;

    protected ViewDownloadStatusBox statusBox;

    private Runnable refreshRunnable;
    /**
     * Counts onVisible calls; only the first one loads, so a later resume keeps the list already
     * shown.
     */
    private int resumeCount = 0;

    private LoadTask loadTask;
    /**
     * Set in loadData and cleared only in LoadTask.onPostExecute, so only one load runs at a time.
     */
    private boolean loading;
    /**
     * Total items received so far, and the offset of the next page: a first page of 36 sets it to
     * 36, and a next page of 20 raises it to 56.
     */
    private int pageOffset = 0;
    private boolean hasMore = false;
    /**
     * Cleared after a failed or null result and set again after a success, so scrolling does not
     * keep requesting a page that just failed.
     */
    private boolean canLoadMore = true;

    private RefreshListener refreshListener = new RefreshListener();
    private ScrollListener scrollListener = new ScrollListener();

    /**
     * Called from LoadTask.doInBackground with offset 0 on reset, else pageOffset; a null return
     * counts as a failure with hasMore false.
     */
    protected abstract ResultHolder<T> requestData(int offset);
    /**
     * Called for every result, including null and failed ones, before pageOffset is updated and
     * before the empty or failed callbacks.
     */
    protected abstract void appendData(ResultHolder<T> data, boolean reset);
    /**
     * Acts only on reset loads, so an empty later page leaves the list in place.
     */
    protected void onLoadEmpty(ResultHolder<T> resultHolder, boolean reset) {
        if (reset && showEmptyView) {
            statusBox.showEmpty(emptyText);
        }
    }

    protected void onLoadFailed(ResultHolder<T> resultHolder, boolean reset) {
        if (reset && showErrorBox) {
            statusBox.showErrorRes(R.string.requestRetryTips, R.string.btnRetry, 0);
        }
    }

    public void onListScrollStateChanged(RecyclerView recyclerView, int newState) {
    }

    public void onListScrolled(RecyclerView recyclerView, int dx, int dy) {
    }

    /**
     * The scroll listener subtracts this from the adapter's item count and loads more when the
     * result is 3 or less.
     */
    protected abstract int getPreloadCount();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys match those a subclass's factory puts in the arguments; any missing key keeps the
        // field's default.
        Bundle arguments = getArguments();
        if (arguments != null) {
            swipeToRefresh = arguments.getBoolean("swipe_to_refresh", false);
            loadingType = arguments.getInt("loading_type", 1);
            showErrorBox = arguments.getBoolean("show_error_box", false);
            showEmptyView = arguments.getBoolean("show_empty_view", false);
            emptyText = arguments.getString("empty_text", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across view re-creation, so the scroll and refresh listeners are
        // attached only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
            mainLayout = (FrameLayout) rootView.findViewById(R.id.main_layout);

            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            recyclerView.addOnScrollListener(scrollListener);
            recyclerView.setClipToPadding(false);
            recyclerView.setClipChildren(false);

            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
            refreshLayout.setEnabled(swipeToRefresh);
            refreshLayout.setOnRefreshListener(refreshListener);

            statusBox = (ViewDownloadStatusBox) rootView.findViewById(R.id.downloadStatusBox);
            statusBox.reset();
            // The status box's retry button comes back to onRetry, which runs reload.
            statusBox.setIDownloadStatusBoxBtn(this);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any task still running once the fragment is destroyed.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onVisible();
    }

    /**
     * Public so a host can call it when the fragment becomes visible; only the first call loads.
     */
    public void onVisible() {
        if (resumeCount == 0) {
            reload();
        }
        ++resumeCount;
    }

    /**
     * Skips showLoading because a swipe has already started the spinner.
     */
    private void refresh() {
        loadData(true);
    }

    public void reload() {
        showLoading();
        loadData(true);
    }

    @Override
    public void onRetry(int btnId) {
        reload();
    }

    protected void loadData(boolean reset) {
        // A call made while a load is running is dropped, not queued.
        if (!loading) {
            loading = true;

            if (loadTask != null) {
                loadTask.cancel(true);
            }

            loadTask = new LoadTask(reset);
            loadTask.executeTask();
        }
    }

    protected boolean canLoadMore() {
        return isHasMore();
    }

    /**
     * Fetches the next page only while the last result reported more pages.
     */
    protected void loadMore() {
        if (isHasMore()) {
            loadData(false);
        }
    }

    protected boolean isHasMore() {
        return hasMore;
    }

    protected void showLoading() {
        if (loadingType == 1) {
            showRefreshing(true);
        } else {
            statusBox.showDefaultLoading();
        }
    }

    protected void hideLoading() {
        showRefreshing(false);
        statusBox.hide();
    }

    /**
     * Posts to the refresh layout and removes any earlier posted change, so only the latest state
     * is applied.
     */
    protected void showRefreshing(final boolean refreshing) {
        if (refreshRunnable != null) {
            refreshLayout.removeCallbacks(refreshRunnable);
        }
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(refreshing);
            }
        };
        refreshLayout.post(refreshRunnable);
    }

    private class LoadTask extends BaseAsyncTask<Void, Void, ResultHolder<T>> {
        private boolean reset;

        public LoadTask(boolean reset) {
            this.reset = reset;
        }

        @Override
        protected ResultHolder<T> doInBackground(Void... params) {
            // A reset always starts from the first item; otherwise it continues after what is
            // already loaded.
            int offset = reset ? 0 : pageOffset;
            return requestData(offset);
        }

        @Override
        protected void onPostExecute(ResultHolder<T> resultHolder) {
            super.onPostExecute(resultHolder);

            // Cleared before the callbacks so they may start another load.
            loading = false;
            hideLoading();
            hasMore = (resultHolder == null) ? false : resultHolder.hasMore;
            appendData(resultHolder, reset);

            // pageOffset moves only on code 0, so a failed page is requested again at the same
            // offset.
            if (resultHolder != null && resultHolder.code == 0) {
                if (reset) {
                    pageOffset = resultHolder.count;
                } else {
                    pageOffset += resultHolder.count;
                }

                // An empty page with code 0 goes to onLoadEmpty, which shows the empty box only
                // for a reset load.
                if (resultHolder.count == 0) {
                    onLoadEmpty(resultHolder, reset);
                }
                canLoadMore = true;
            } else {
                onLoadFailed(resultHolder, reset);
                canLoadMore = false;
            }
        }
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            onListScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            onListScrolled(recyclerView, dx, dy);

            int preloadCount = getPreloadCount();
            // With FragmentReplyForMe, 40 items and a last visible index of 37 give 3, which
            // triggers loadMore.
            int lastVisiblePosition = recyclerView.getLayoutManager()
                    .getItemCount() - preloadCount;
            // Needs both the overridable check and the success flag from the last result.
            if (lastVisiblePosition <= 3 && canLoadMore() && canLoadMore) {
                loadMore();
            }
        }
    }

    private class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            refresh();
        }
    }
}
