/*
 * Base fragment that puts a RecyclerView inside a SwipeRefreshLayout and loads data with a
 * background LoadTask. requestData runs in doInBackground, and onDataLoaded receives its Result in
 * onPostExecute; refresh is true for the initial load and pull-to-refresh, and false for the next
 * page. The loading flag stops overlapping tasks, and hasMoreData, updated from each successful
 * Result, gates the next-page load triggered by scrolling. The root view is inflated once and
 * reused; only its first creation shows the spinner (if enabled) and starts the initial load, and
 * later creations just clear firstLoad.
 */
package cn.elvetro.manga.md.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.elvetro.manga.md.image.NetworkUtil;
import cn.elvetro.manga.ui.BukaBaseSupportFragment;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.wbk.ui.R;

public abstract class FragmentBaseRecycler extends BukaBaseSupportFragment {
    protected RecyclerView recyclerView;
    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView.OnScrollListener scrollListener = new ScrollListener();
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new RefreshListener();
    protected boolean firstLoad = true;
    /**
     * Keeps a second LoadTask from starting while one runs. It is set when the task is started
     * and cleared when the result is delivered.
     */
    private boolean loading = false;
    /**
     * Changed only by results with code 0, so a failed load keeps the previous value.
     */
    private boolean hasMoreData = true;
    private boolean refreshing = false;

    public class Result {
        /**
         * Starts as -1, so a Result counts as success only when requestData sets code to 0.
         */
        public int code = -1;
        public boolean hasMore = false;
    }

    protected class LoadTask extends BaseAsyncTask {
        private boolean refresh;

        public LoadTask(boolean refresh) {
            this.refresh = refresh;
        }

        protected Result loadInBackground(Void... params) {
            Result result;

            loading = true;
            result = requestData(refresh);
            return result;
        }

        /**
         * loading is cleared before onDataLoaded, so that callback may start another load.
         * hasMoreData changes after it, so onDataLoaded still sees the previous value.
         */
        protected void onLoadFinished(Result result) {
            loading = false;

            onDataLoaded(result, refresh);
            setRefreshing(false);

            if (result != null && result.code == 0) {
                hasMoreData = result.hasMore;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadFinished((Result) result);
        }
    }

    protected abstract int getLoadMoreThreshold();
    protected abstract void onDataLoaded(Result result, boolean refresh);
    protected abstract Result requestData(boolean refresh);
    /**
     * Needs refreshLayout, which exists only after the first onCreateView.
     */
    protected void setRefreshOffset(int start, int end) {
        refreshLayout.setProgressViewOffset(false, start, end);
    }

    /**
     * The enable flag only controls the spinner; the refresh load is requested either way.
     */
    protected void refresh(boolean enable) {
        if (enable == true) {
            setRefreshing(true);
        }
        loadData(true);
    }

    protected boolean isRefreshEnabled() {
        return true;
    }

    /**
     * The runnable reads the field when it runs rather than the argument, so if several calls come
     * in before it runs, the last value wins.
     */
    protected void setRefreshing(final boolean refresh) {
        refreshing = refresh;

        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(refreshing);
            }
        });
    }

    protected void loadData(boolean refresh) {
        if (loading == false) {
            loading = true;
            (new LoadTask(refresh)).execute(new Void[0]);
        }
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Fires on every scroll callback. For example, with 40 items and a threshold of 38, 40
            // - 38 = 2 ≤ 3 triggers a load, and loadData drops the repeated calls while a task
            // runs.
            int threshold = getLoadMoreThreshold();
            int last = recyclerView.getLayoutManager().getItemCount();

            // Load the next page when close to the end of the list
            if (last - threshold <= 3 && hasMoreData == true &&
                    NetworkUtil.isNetworkAvailable(getActivity()) == true) {
                loadData(false);
            }
        }
    }

    private class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            if (loading == false) {
                loadData(true);
            }
        }
    }

    /* life cycle {{{*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached rootView is returned when the view is recreated, so listeners and the initial
        // load are set up only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_base_recycler, container, false);
            refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.refresh_layout);
            recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
            refreshLayout.setEnabled(isRefreshEnabled());

            if (isRefreshEnabled() == true) {
                setRefreshing(true);
            }

            refreshLayout.setOnRefreshListener(refreshListener);
            recyclerView.addOnScrollListener(scrollListener);

            loadData(true);
        } else {
            firstLoad = false;
        }

        return rootView;
    }
    /* }}} */
}
