/*
 * Base for a paged, network-backed list view: setAdapter inflates a loading box for the first page
 * and a "more" footer for later pages. loadMore runs a LoadTask that calls the subclass's loadData
 * off the main thread with startItemNum as the offset, and parseResult then turns the result into
 * a PageInfo. A count of 0 advances startItemNum by rank and sets hasMore from selected; other
 * outcomes go to onLoadFailed or onLoadError. While hasMore is set and no failure is pending,
 * scrolling to the last row fetches the next page, and a failed footer retries when tapped.
 * setAdapter must run before loadMore or refresh do anything, and release undoes it.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.logic.PageInfo;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.BaseAsyncTask;

public abstract class HDViewNetListBase extends RelativeLayout implements AbsListView.OnScrollListener,
        HDViewLoadingBox.LoadingBoxListener {
    /**
     * True from onPreExecute until the task posts its result or is cancelled; loadMore refuses to
     * start while it is set.
     */
    private boolean loading = false;
    private boolean hasMore = false;
    /**
     * Set by setMoreBtnStatus(2). It blocks scroll-triggered loads until the footer is tapped or
     * refresh clears it.
     */
    private boolean moreLoadFailed = false;
    private LinearLayout moreLayout = null;
    private TextView moreText = null;
    private ProgressBar moreProgress = null;
    private ListView listView = null;

    /**
     * Offset of the next page; 0 means the next load is the first page, which changes how progress
     * and errors are shown.
     */
    public int startItemNum = 0;
    protected HDViewLoadingBox loadingBox;
    
    private LoadTask loadTask = null;
    protected ListStateListener listener = null;

    public HDViewNetListBase(Context context) {
        super(context);
    }
    
    
    public HDViewNetListBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public HDViewNetListBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    protected abstract void appendItems(Object result);
    
    protected void onLoadFailed(int errorCode, String errorText) {
    }

    protected abstract PageInfo parseResult(Object result);
    /**
     * Creates listView, which loadMore needs to be non-null. The header and footer are added
     * before the adapter is set, the order older ListView versions require.
     */
    public void setAdapter(BaseAdapter adapter) {
        LayoutInflater.from(getContext()).inflate(R.layout.hd_view_net_list, this,true);
        loadingBox = (HDViewLoadingBox) findViewById(R.id.loading_box);
        loadingBox.setViewLoadingBoxListener(this);

        View moreView = LayoutInflater.from(getContext()).inflate(R.layout.listitembtnmore, null);
        
        moreLayout = (LinearLayout)moreView.findViewById(R.id.itemBtnMore);
        moreLayout.setBackgroundResource(0);
        moreText = (TextView)moreView.findViewById(R.id.sItemlMore);
        moreProgress = (ProgressBar)moreView.findViewById(R.id.sItemProgBar);
        
        // The footer acts as a retry button only after a failed page; in every other state a tap
        // does nothing.
        moreLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listView != null 
                        && moreLoadFailed) {
                    moreLoadFailed = false;
                    loadMore();
                }
            }
        });
        
        listView = (ListView) findViewById(R.id.list);
        if(listView != null) {
            View headerView = getHeaderView();
            if(headerView != null) {
                listView.addHeaderView(headerView);
            }

            listView.addFooterView(moreView);

            listView.setOnScrollListener(this);
            listView.setAdapter(adapter);
        }
    }

    /**
     * The footer divider follows hasMore, so a hidden footer leaves no divider line.
     */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;

        //根据是否有更多数据显示或隐藏更多按钮
        if(moreLayout != null 
                && listView != null) {
            if(this.hasMore) {
                moreLayout.setVisibility(View.VISIBLE);
            }
            else {
                moreLayout.setVisibility(View.GONE);
            }
            
            listView.setFooterDividersEnabled(this.hasMore);
        }
    }
    
    protected abstract Object loadData(int start);
    /**
     * Cancels any pending load and nulls the views; afterwards loadMore returns at once because
     * listView is null, and a late onPostExecute returns early for the same reason.
     */
    public void release() {
        if(listView != null) {
            listView.setAdapter(null);
        }

        if(loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if(loadingBox != null) {
            loadingBox.setViewLoadingBoxListener(null);
            loadingBox.reset();
            loadingBox = null;
        }

        moreLayout = null;
        moreText = null;
        moreProgress = null;
        listView = null;
    }

    @Override
    public void onTipsClick(int tipType) {
        loadMore();
    }

    /**
     * Resets paging to the first page. loading is cleared here so that loadMore is not blocked by
     * the task just cancelled.
     */
    public void refresh() {
        if(loadTask != null) {
            loadTask.cancel(true);
        }

        startItemNum = 0;
        loading = false;
        moreLoadFailed = false;

        setHasMore(false);
        loadMore();
    }

    /**
     * First-page errors show in the loading box, and later-page errors put the footer in its
     * failed state, which also sets moreLoadFailed.
     */
    protected void onLoadError(int errorCode) {
        if(startItemNum == 0) {
            loadingBox.showError(0);
        }
        else {
            setMoreBtnStatus(2);
        }
    }

    public int getFirstVisiblePosition()  {
        return listView != null ? listView.getFirstVisiblePosition() : 0;
    }

    protected View getHeaderView() {
        return null;
    }

    public int getLastVisiblePosition() {
        return listView != null ? listView.getLastVisiblePosition() : 0;
    }
    
    public ListView getListView() {
        return listView;
    }
    protected void onEmptyResult() {
    }

    /**
     * Does nothing before setAdapter, after release, or while a load is running; any previous task
     * is cancelled before a new one starts.
     */
    public final void loadMore() {
        if(listView == null
                || loading) {
            return;
        }

        if(loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new LoadTask();
        loadTask.executeTask(new Void[0]);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Loads the next page when the last adapter position, footer included, is visible; for
        // example 20 items plus the footer give count 21, so position 20 triggers it.
        if(hasMore && !moreLoadFailed) {
            if(view.getLastVisiblePosition() == view.getCount()-1) {
                loadMore();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void setIViewNetListItemListener(ListStateListener listener) {
        this.listener = listener;
    }

    /**
     * Status 1 shows the loading text with the spinner. Status 2 shows the error text, hides the
     * spinner and sets moreLoadFailed. Status 0 or any other value shows the plain "more" text and
     * leaves the spinner as it was. The footer becomes visible in every case.
     */
    public void setMoreBtnStatus(int status) {
        if(moreLayout == null 
                || moreText == null
                || moreProgress == null) {
            return;
        }

        int resId = R.string.itemMore;

        switch(status) {
        case 1:
            resId = R.string.itemLoading;
            moreProgress.setVisibility(VISIBLE);
            break;
        case 2:
            resId = R.string.itemMoreErr;		
            moreProgress.setVisibility(GONE);
            moreLoadFailed = true;
            break;
        case 0:		
        default:
            break;
        }

        moreText.setText(resId);
        moreLayout.setVisibility(VISIBLE);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        if(listView != null)
            listView.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        if(listView != null)
            listView.setOnItemLongClickListener(listener);
    }

    public void setStartItemNum(int startItemNum) {
        this.startItemNum = startItemNum;
    }

    /**
     * onPreExecute copies startItemNum into startOffset on the main thread, so the background load
     * uses the offset fixed when the task began.
     */
    class LoadTask extends BaseAsyncTask<Void, Void, Void> {
        int startOffset = 0;
        Object result;
        @Override
        protected Void doInBackground(Void... params) {       
            result = loadData(startOffset);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            // If the views were released while the task ran, the result is dropped.
            if(loadingBox == null
                    || listView == null) {
                return;
            }

            if(loadingBox != null) {
                loadingBox.hide();
            }

            if(isCancelled()) {
                //任务取消时直接返回，不显示提示，也不加载数据
                return;
            }

            loading = false;
            PageInfo page = parseResult(this.result);
            // A count of 0 marks success: rank is added to the offset, so startItemNum 50 and rank
            // 20 give 70, and selected decides hasMore. An offset still 0 after the addition
            // reports an empty list before onListLoaded.
            if(page != null && page.count == 0) {
                startItemNum += page.rank;
                setHasMore(page.selected);

                if(startItemNum == 0) {
                    onEmptyResult();
                    if(listener != null) {
                        listener.onListEmpty();
                    }
                }

                if(listener != null) {
                    listener.onListLoaded();
                }
            }
            else if(page != null && page.count != 0 && !TextUtils.isEmpty(page.title)) {
                onLoadFailed(page.count, page.title);
            }
            else {
                int error = page == null ? -1 : page.count;
                onLoadError(error);
            }
        }

        @Override
        protected void onCancelled() {
            loading = false;
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            loading = true;
            startOffset = startItemNum;

            if(startOffset == 0) {
                if(loadingBox != null) {
                    loadingBox.hideAfterDelay(1000L);
                }
            }
            else {
                setMoreBtnStatus(1);
            }

            appendItems(result);

            if(listener != null) {
                listener.onListStart();
            }

            super.onPreExecute();
        }   
    }

    /**
     * onListStart fires as each load begins, onListEmpty when the first page leaves the offset at
     * 0, and onListLoaded after each successful page.
     */
    public interface ListStateListener {
        void onListStart();
        void onListLoaded();
        void onListEmpty();
    }
}
