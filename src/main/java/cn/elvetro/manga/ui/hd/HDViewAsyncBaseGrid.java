/*
 * Provides an abstract pull-to-refresh grid that loads its content page by page on a background
 * task. Callers run init with an adapter, then refresh or reload. Each start cancels any
 * unfinished task and launches a LoadTask, which calls loadData, then requestData off the UI
 * thread, then parseResult back on it. The parsed PageInfo drives shared state: whether another
 * page may be fetched, the item and page counters, and the pull-up mode. Scrolling near the end or
 * pulling up calls loadMore, which appends a page instead of resetting, and both the view-wide and
 * per-call listeners get start, empty and finish callbacks.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.logic.PageInfo;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DisplayUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

public abstract class HDViewAsyncBaseGrid extends RelativeLayout implements AbsListView.OnScrollListener,
        HDViewLoadingBox.LoadingBoxListener, PullToRefreshBase.OnRefreshListener2<GridView> {

    public interface AsyncGridListener {
        public void onLoadStart();

        public void onFinish();

        public void onEmpty();
    }

    /**
     * View-wide callbacks set through setViewAsyncGridListener; LoadTask notifies this one before
     * the listener passed to an individual load.
     */
    private AsyncGridListener listener;

    private GridView gridView;
    private PullToRefreshGridView refreshLayout;
    private TextView tipsView;
    private HDViewLoadingBox loadingBox;
    /**
     * At most one task is kept: startLoad cancels an unfinished one before replacing it, and the
     * scroll and pull-up handlers check its status so a page is not requested twice.
     */
    private LoadTask loadTask;
    /**
     * Despite its name, this holds whether another page may be requested: onSelectedChanged copies
     * the page's selected flag into it, and refresh clears it.
     */
    private boolean loading = false;
    private boolean autoLoad = true;
    /**
     * True for loadPage and false for refresh; when true the full-screen loading box is not shown,
     * so appended pages load behind the existing grid.
     */
    private boolean appendMode = false;
    /**
     * Set by onTipsClick; the loading box then appears without delay and the request lasts at
     * least one second, after which doInBackground clears the flag.
     */
    private boolean refreshRequested = false;
    /**
     * Whether the last response parsed as a success; onScroll only auto-loads after a successful
     * page.
     */
    private boolean requestOk = false;
    /**
     * Running total of items added by successful pages since the last refresh; if it is zero after
     * a parsed page, the onEmpty callbacks fire.
     */
    private int itemCount = 0;
    /**
     * Cached copy of the grid's column count, used by onScroll to turn remaining items into rows;
     * setNumColumns keeps it in step with the grid.
     */
    private int numColumns;
    private int pageCount;

    /**
     * 在后台线程请求数据
     */
    protected abstract Object requestData();

    /**
     * 开始请求前调用
     */
    protected void loadData() {
    }

    /**
     * 数据请求的结果解析成数据项列表，并返回这一页的信息
     */
    protected abstract PageInfo parseResult(Object rspObj);

    /**
     * 当滚动视图滚动停止时触发函数
     */
    protected void onScrollIdle() {
    }

    /**
     * 当滚动视图触摸到且未滚动时触发函数
     */
    protected void onScrollTouch() {
    }

    /**
     * 当滚动视图快速滑动时触发函数
     */
    protected void onScrollFling() {
    }

    /**
     * 加载下一页。
     */
    protected void loadMore() {
        loadPage(null);
    }

    private void onRetry() {
    }

    /**
     * 开始载入数据
     *
     * @param listener 异步请求接口
     */
    private void startLoad(AsyncGridListener listener) {
        // An unfinished request is cancelled so that only the newest load delivers results.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new LoadTask(listener);
        loadTask.executeTask(new Void[0]);
    }

    /**
     * Load task.
     */
    class LoadTask extends BaseAsyncTask<Void, Void, Object> {
        AsyncGridListener listener;

        public LoadTask(AsyncGridListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            // The view-wide listener hears about the start before the per-call one does.
            if (HDViewAsyncBaseGrid.this.listener != null) {
                HDViewAsyncBaseGrid.this.listener.onLoadStart();
            }

            if (listener != null) {
                listener.onLoadStart();
            }

            if (!appendMode) {
                showLoadingWithDelay();
            }

            loadData();
        }

        @Override
        protected Object doInBackground(Void... params) {
            long startTime = SystemClock.elapsedRealtime();
            Object rsp = requestData();

            // 用户主动刷新时，强制显示进度条1秒钟
            if (HDViewAsyncBaseGrid.this.refreshRequested) {
                // Example: a 300 ms request sleeps another 700 ms, so the user-triggered indicator
                // stays up for a full second; a request of 1000 ms or more adds no wait.
                long costTime = Math.abs(SystemClock.elapsedRealtime() - startTime);
                if (costTime < 1000) {
                    try {
                        Thread.sleep(1000 - costTime);
                    } catch (InterruptedException ignored) {
                    }
                }
                HDViewAsyncBaseGrid.this.refreshRequested = false;
            }

            return rsp;
        }

        @Override
        protected void onPostExecute(Object rsp) {
            PageInfo page = null;
            boolean hasNext = false;
            int count = 0;

            // Indicators are cleared before parsing, so they end whether the page succeeds or
            // fails.
            hideLoading();

            // 结束下拉刷新状态
            if (refreshLayout != null) {
                refreshLayout.onRefreshComplete();
            }

            page = parseResult(rsp);
            // A page counts as a success only when it is non-null and its count field is 0; its
            // selected flag says whether more pages exist, and rank is the number of items the
            // page added.
            if (page != null && page.count == 0) {
                HDViewAsyncBaseGrid.this.requestOk = true;
                hasNext = page.selected;
                // With a next page only pull-up from the end is allowed, which leads to
                // onPullUpToRefresh; with none, pulling is switched off entirely.
                if (hasNext) {
                    refreshLayout.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                } else {
                    refreshLayout.setMode(PullToRefreshBase.Mode.DISABLED);
                }

                // 增加计数，更新ListView
                count = page.rank;
                // The counters and the next-page flag change only when the page added items; a
                // successful empty page leaves them as they were but still refreshes the adapter.
                if (count > 0) {
                    HDViewAsyncBaseGrid.this.onSelectedChanged(hasNext);
                    HDViewAsyncBaseGrid.this.itemCount += count;
                    HDViewAsyncBaseGrid.this.pageCount++;
                }

                notifyDataChanged();
            } else {
                HDViewAsyncBaseGrid.this.requestOk = false;
                // Once at least one page is shown, a failure only produces a short toast and the
                // grid stays visible; on the first page the loading box switches to its error
                // state instead.
                if (HDViewAsyncBaseGrid.this.pageCount > 0) {
                    Toast.makeText(getContext(), R.string.hd_async_base_grid_request_fail_tips, Toast.LENGTH_SHORT).show();
                } else if (HDViewAsyncBaseGrid.this.loadingBox != null) {
                    HDViewAsyncBaseGrid.this.loadingBox.showError(0);
                }
            }

            // 如果没有数据
            if (page != null) {
                if (HDViewAsyncBaseGrid.this.itemCount == 0) {
                    onRetry();
                    if (HDViewAsyncBaseGrid.this.listener != null) {
                        HDViewAsyncBaseGrid.this.listener.onEmpty();
                    }
                    if (listener != null) {
                        listener.onEmpty();
                    }
                }
            }

            // onFinish is sent last on every completion, after any onEmpty.
            if (HDViewAsyncBaseGrid.this.listener != null) {
                HDViewAsyncBaseGrid.this.listener.onFinish();
            }
            if (listener != null) {
                listener.onFinish();
            }
        }
    }

    /**
     * 显示提示文本
     *
     * @param text 内容
     */
    public TextView showTips(String text) {
        // tipsView exists only after init; it is also the refresh layout's empty view, so it
        // appears when the adapter has no items.
        tipsView.setText(text);
        return tipsView;
    }

    /**
     * 延迟显示载入动画
     *
     * @param delay 延迟时间，单位毫秒
     */
    protected void showLoadingDelayed(long delay) {
        // A positive delay is handed to the loading box's hideAfterDelay; zero or a negative value
        // shows the loading animation at once.
        if (loadingBox != null) {
            if (delay > 0) {
                loadingBox.hideAfterDelay(delay);
            } else {
                loadingBox.showLoading();
            }
        }
    }

    public HDViewAsyncBaseGrid(Context context) {
        super(context);
    }

    public HDViewAsyncBaseGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HDViewAsyncBaseGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 进行初始化。必须调用。
     *
     * @param adapter 适配器
     */
    public void init(BaseAdapter adapter) {
        // init must run before most other methods: gridView, refreshLayout, loadingBox and
        // tipsView stay null until these lookups, and several public methods use them without a
        // null check.
        setBackgroundResource(R.color.hd_bg);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_net_base_grid, this, true);
        this.refreshLayout = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
        this.refreshLayout.setOnRefreshListener(this);
        // The GridView inside the pull-to-refresh wrapper receives the adapter and the scroll
        // events, and this view listens for both pull and scroll.
        this.gridView = refreshLayout.getRefreshableView();
        this.gridView.setAdapter(adapter);
        this.gridView.setOnScrollListener(this);
        // The default column count comes from an integer resource; setNumColumns can change it
        // later.
        this.numColumns = getContext().getResources().getInteger(R.integer.hd_default_grid_num_columns);
        this.gridView.setNumColumns(numColumns);

        // 界面配置
        onAttached();

        // The loading box reports tip clicks back through onTipsClick, which reloads with an
        // immediate indicator.
        loadingBox = (HDViewLoadingBox) findViewById(R.id.loading_box);
        loadingBox.setViewLoadingBoxListener(this);

        tipsView = (TextView) findViewById(R.id.base_grid_tips);
        refreshLayout.setEmptyView(tipsView);
    }

    /**
     * 重置内容
     */
    public void reset() {
        init(null);
    }

    /**
     * 显示请求失败状态
     *
     * @param statusCode 错误状态码
     */
    public void showLoadingState(int statusCode) {
        if (this.loadingBox != null) {
            this.loadingBox.showError(statusCode);
        }
    }

    /**
     * 加载下一页。
     *
     * @param listener 异步请求接口
     */
    protected void loadPage(AsyncGridListener listener) {
        // Append mode keeps the counters and skips the full-screen loading box.
        appendMode = true;
        startLoad(listener);
    }

    /**
     * 刷新列表项
     *
     * @param listener 异步请求接口
     */
    public void refresh(AsyncGridListener listener) {
        // Resets paging state so the next successful page counts as the first; with loading false,
        // scroll and pull-up cannot fetch more until that page reports a next one.
        appendMode = false;
        loading = false;
        itemCount = 0;
        pageCount = 0;
        startLoad(listener);
    }

    /**
     * Starts loading the list from its first page.
     */
    protected void startLoading() {
        reload();
    }

    /**
     * 重新载入列表
     */
    public void reload() {
        refresh(null);
    }

    /**
     * 显示提示信息文本
     *
     * @param tipsText 提示信息文本
     */
    public void showTipsMessage(String tipsText) {
        showTips(tipsText);
        tipsView.setVisibility(View.VISIBLE);
    }

    /**
     * 启动延迟显示界面加载提示
     */
    protected void showLoadingWithDelay() {
        // A user-requested reload shows the indicator at once; otherwise 1000 ms is passed as the
        // delay.
        if (this.refreshRequested) {
            showLoadingDelayed(0);
        } else {
            showLoadingDelayed(1000);
        }
    }

    /**
     * 隐藏加载提示
     */
    protected void hideLoading() {
        if (loadingBox != null) {
            loadingBox.hide();
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // The null checks let this run even if init never ran.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (loadingBox != null) {
            loadingBox.reset();
        }
        if (gridView != null) {
            gridView.setAdapter(null);
        }
    }

    @Override
    public void onTipsClick(int status) {
        // The flag is set before reload so that both onPreExecute and doInBackground of the new
        // task see it.
        this.refreshRequested = true;
        reload();
    }

    /**
     * 网格视图的布局配置
     */
    private void onAttached() {
        // 设置列表视图 padding 为 24 dp
        int padding = DisplayUtil.dipToPx(24.0F, getContext());
        // Horizontal padding is 24 dp with no cell spacing, and STRETCH_COLUMN_WIDTH spreads the
        // leftover width across the columns.
        this.gridView.setPadding(padding, 0, padding, 0);
        this.gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        this.gridView.setHorizontalSpacing(0);
        this.gridView.setVerticalSpacing(0);
        this.gridView.setCacheColorHint(0xFF000000);
        this.gridView.setFadingEdgeLength(0);
        this.gridView.setFocusable(false);
        this.gridView.setFocusableInTouchMode(false);
        this.gridView.setSelector(R.color.hd_transparent);

        // setOverScrollMode exists from API 9, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.gridView.setOverScrollMode(OVER_SCROLL_NEVER);
        }
    }

    /**
     * 通知视图数据已改变
     */
    public void notifyDataChanged() {
        if (gridView != null) {
            // The cast holds because init and setAdapter only accept a BaseAdapter.
            BaseAdapter adapter = (BaseAdapter) gridView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 通知移除数据
     */
    public void notifyDataInvalid() {
        if (gridView != null) {
            BaseAdapter adapter = (BaseAdapter) gridView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetInvalidated();
            }
        }
    }

    /**
     * 设置是否还有下一页可加载
     */
    private void onSelectedChanged(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
        // Loads only when another page is allowed and no task is running; otherwise
        // onRefreshComplete is called so the pull-up indicator does not stay in its refreshing
        // state.
        if (this.loading && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
            this.loadMore();
        } else {
            refreshLayout.onRefreshComplete();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (loading && autoLoad && requestOk) {
            // remain is the number of rows left below the visible ones. Example with 3 columns: 30
            // items, first visible 18 and 6 visible leaves 6 items, 2.0 rows, ceil 2, so the next
            // page loads; 7 items left gives 2.33, ceil 3, and nothing loads yet.
            double remain = ((double) (totalItemCount - firstVisibleItem - visibleItemCount)) / (double) getNumColumns();
            if (Math.ceil(remain * 1.0) == 2 && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
                this.loadMore();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Maps the three scroll states to the subclass hooks; any other value is ignored.
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                onScrollIdle();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                onScrollTouch();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                onScrollFling();
                break;
            default:
                break;
        }
    }


    /**
     * 设置Adapter
     *
     * @param adapter 网格视图Adapter
     */
    public void setAdapter(BaseAdapter adapter) {
        if (gridView != null) {
            gridView.setAdapter(adapter);
        }
    }

    /**
     * 当滑动到底部时是否自动加载下一页
     *
     * @param autoLoad 滑动到底部时是否自动加载下一页
     */
    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    /**
     * 设置列数，每一列均分显示空间
     *
     * @param num 列数
     */
    public void setNumColumns(int num) {
        // Updates both the grid and the cached count read by onScroll; the grid must already
        // exist, so call this after init.
        gridView.setNumColumns(num);
        this.numColumns = num;
    }

    /**
     * 设置列表项单击事件监听器
     *
     * @param listener 监听器
     */
    protected void setOnGridItemClickListener(AdapterView.OnItemClickListener listener) {
        gridView.setOnItemClickListener(listener);
    }

    /**
     * 设置列表项长击事件监听器
     *
     * @param listener 监听器
     */
    protected void setOnGridItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        gridView.setOnItemLongClickListener(listener);
    }

    /**
     * 设置列表刷新时回调监听器。
     *
     * @param listener 刷新时回调监听器。
     */
    public void setViewAsyncGridListener(AsyncGridListener listener) {
        this.listener = listener;
    }

    /**
     * 获得第一个可见 Item 位置
     *
     * @return 第一个可见 Item 位置
     */
    public int getFirstVisiblePosition() {
        // Like the other grid getters below, this needs init to have run.
        return this.gridView.getFirstVisiblePosition();
    }

    /**
     * 获得列表视图
     *
     * @return 列表视图
     */
    public GridView getGridView() {
        return this.gridView;
    }

    /**
     * 获得最后一个可见 Item 位置
     *
     * @return 最后一个可见 Item 位置
     */
    public int getLastVisiblePosition() {
        return this.gridView.getLastVisiblePosition();
    }

    /**
     * 获得列数
     *
     * @return 列数
     */
    public int getNumColumns() {
        return numColumns;
    }
}
