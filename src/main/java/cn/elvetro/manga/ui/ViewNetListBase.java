/*
 * Hosts a ListView that loads pages from the network on demand, with a status box for first-page
 * loading and errors and a footer button for later pages. Subclasses supply requestPage, which
 * runs in the background, plus parseResult and onDataLoaded, which run on the UI thread. initList
 * inflates the layout and must come before any load. loadNextPage then starts a LoadTask, and the
 * loading flag keeps a second one from starting while it runs. A successful page advances
 * startItemNum by PageInfo.rank, and scrolling to the last row fetches the next page while hasMore
 * is set and no footer error is pending.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.common.widget.EmptyView;
import cn.elvetro.manga.logic.PageInfo;
import cn.elvetro.manga.util.BaseAsyncTask;

public abstract class ViewNetListBase extends RelativeLayout implements AbsListView.OnScrollListener, ViewDownloadStatusBox.RetryListener
{
	//当前数据是否正在拉取
	private boolean loading = false;
	//下面是否还有更多数据
	private boolean hasMore = false;
	//写变量：当前是否在加载更多出错
	private boolean loadError = false;
	
	//显示更多
	private LinearLayout moreBtnLayout = null;
	//显示更多文字
	private TextView moreText = null;
	//显示更多进度条
	private ProgressBar moreProgress = null;

	//显示加载或出错信息
	public ViewDownloadStatusBox downloadStatusBox = null;
	//数据显示列表
	private ListView listView = null;
	//显示阴影的回调接口
	protected DisplayShadowListener shadowListener = null;
	//空列表时显示界面
	private EmptyView emptyView;
	/**
	 * The attribute constructors set this from the second styleable attribute, defaulting to true;
	 * the Context-only constructor leaves it false until setShowEmptyView.
	 */
	private boolean showEmptyView;
	
	
	//当前加载到的列表位置
	public int startItemNum = 0;
	//加载任务
	private LoadTask loadTask = null;
	
	/*子类要实现的抽象函数*/
	abstract protected Object requestPage(int start);
	/*分发获得的结果*/
	abstract protected PageInfo parseResult(Object data);
	/*通知列表刷新了*/
	abstract protected void onDataLoaded(Object data);

	//列表内部的监听器
	public interface ItemListener
	{
		//开始加载数据
		public void onItemsEmpty();
		//加载成功
		public void onLoadSucceeded();
		//没有数据
		public void onLoadFailed();
	}
	
	//列表的事件监听对象
	protected ItemListener itemListener = null;
	
	public interface HeaderGradientListener {
		public void onHeaderScroll(boolean reachTop, int dist);
	}
	
	public interface DisplayShadowListener {
		public void onShadowChanged(boolean atTop, int top);
	}
	
	protected HeaderGradientListener gradientListener = null;
	
	private View headerView;
	
	public ViewNetListBase(Context context) {
		super(context);
	}
	
	public ViewNetListBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttrs(context, attrs);
	}

	public ViewNetListBase(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		readAttrs(context, attrs);
	}
	
	/**
	 * Index 0 of the styleable is an optional header layout, inflated now and added to the list in
	 * initList; index 1 controls the empty view.
	 */
	private void readAttrs(Context context, AttributeSet attrs) {
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ViewNetListBase);
		int headerLayoutId = array.getResourceId(0, 0);
		boolean showEmpty = array.getBoolean(1, true);
		array.recycle();
		if(headerLayoutId > 0) {
			headerView = LayoutInflater.from(context).inflate(headerLayoutId, null);
		}
		setShowEmptyView(showEmpty);
	}

	/**
	 * Detaches the adapter, cancels any load and drops the views. Afterwards loadNextPage does
	 * nothing because listView is null, and a finishing task returns early.
	 */
	public void release()
	{
		if(listView != null)
		{
			listView.setAdapter(null);
		}

		if(loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		
		if(downloadStatusBox != null)
		{
			downloadStatusBox.setIDownloadStatusBoxBtn(null);
			downloadStatusBox.release();
			downloadStatusBox = null;
		}
		
		moreBtnLayout = null;
		moreText = null;
		moreProgress = null;
		listView = null;
	}

	/**
	 * Retry from the status box after a first-page error loads again from the current
	 * startItemNum.
	 */
	@Override
	public void onRetry(int indexTag) 
	{
		loadNextPage();
	}
	
	/**
	 * Inflates view_net_list into this view, connects the status box retry, builds the footer and
	 * attaches header, footer, scroll listener and adapter. getHeaderView is read only here, so a
	 * header set afterwards is not added.
	 */
	public void initList(BaseAdapter adapter)
	{
		LayoutInflater inflater  = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.view_net_list, this, true);

		//初始化加载或出错信息显示box
		downloadStatusBox = (ViewDownloadStatusBox)findViewById(R.id.downloadStatusBox);
		if(downloadStatusBox != null)
		{
			downloadStatusBox.setIDownloadStatusBoxBtn(this);
			downloadStatusBox.reset();
		}
		
		emptyView = (EmptyView)findViewById(R.id.empty_view);
		
		//初始化显示更多的View
		View moreView = inflater.inflate(R.layout.listitembtnmore, null);
		moreBtnLayout = (LinearLayout)moreView.findViewById(R.id.itemBtnMore);
		moreBtnLayout.setBackgroundResource(0);
		moreText = (TextView)moreView.findViewById(R.id.sItemlMore);
		moreProgress = (ProgressBar)moreView.findViewById(R.id.sItemProgBar);
		moreBtnLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The footer only acts after a load error; otherwise scrolling drives loading.
				if(listView != null && loadError) {
					loadError = false;
					loadNextPage();
				}
			}
		});
		
		listView = (ListView)findViewById(R.id.list);
		if (listView != null)
		{
			View header = getHeaderView();
			if (header != null) {
				listView.addHeaderView(header);
			}
			
    		//列表的底部增加“更多”按钮
			listView.addFooterView(moreView);
    		//监听列表的滚动事件
    		listView.setOnScrollListener(this);
    		listView.setAdapter(adapter);
    		
    		updateEmptyView();
		}
	}
	
	//设置是否有更多，如果有更多不禁止Footer分隔符，否则禁止Footer
	public void setHasMore(boolean eHas)
	{
		hasMore = eHas;
		
		// Before initList the flag is still stored and read by onScroll; only the footer update is
		// skipped.
		if(moreBtnLayout != null && listView != null)
		{
			moreBtnLayout.setVisibility(eHas ? VISIBLE : GONE);
			listView.setFooterDividersEnabled(eHas);
		}
	}
	
	public void refresh()
	{
		// Unlike reload, refresh cancels a running load, clears a footer error and hides the
		// footer before starting again from offset 0.
		if(loadTask != null)
		{
			loadTask.cancel(true);
		}
		startItemNum = 0;

		//如果这里不重置为false则会导致刷新的那一次加载事件被忽略
		loading = false;
		loadError = false;
		
		setHasMore(false);
		loadNextPage();
	}
	
	/**
	 * The error code is not used here. A failure on the first page shows an error with a retry
	 * button in the status box. A later failure turns the footer into an error entry, which stops
	 * automatic loading until it is tapped.
	 */
	protected void showLoadError(int errorCode) 
	{
		if (startItemNum == 0)
		{
			downloadStatusBox.showErrorRes(R.string.listLoadErrText, R.string.listReBtnText, 0);
		}
		else
		{
			setMoreBtnStatus(2);
		}
	}
	
	public void updateEmptyView() {
		boolean empty = true;
		if(listView != null) {
			ListAdapter adapter = listView.getAdapter();
			// ListView wraps the adapter once header or footer views exist, and the wrapper counts
			// those views too, so the wrapped adapter is checked instead.
			if(adapter instanceof HeaderViewListAdapter) {
				adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
			}
			empty = (adapter == null || adapter.getCount() <= 0);
		}
		emptyView.setVisibility((empty) && showEmptyView ? View.VISIBLE : View.GONE);
	}
	
	protected void onEmpty() {}
	
	//重新加载最新的一页
	public void reload()
	{
		// Ignored while a load runs and, unlike refresh, leaves hasMore and any footer error as
		// they are.
		if(loading)
		{
			return;
		}
		startItemNum = 0;
		loadNextPage();
	}
	
	//加载数据
	public final void loadNextPage()
	{
		// Does nothing before initList, after release, or while a task is running.
		if(listView == null || loading)
		{
			return;
		}
		
		if(loadTask != null)
		{
			loadTask.cancel(true);
		}
		
		loadTask = new LoadTask();
		loadTask.executeTask(new Void[0]);
	}
	
	public int getFirstVisiblePosition() {
		return listView != null ? listView.getFirstVisiblePosition() : 0;
	}
	
	public View getHeaderView() {
		return headerView;
	}
	
	public int getLastVisiblePosition() {
		return listView != null ? listView.getLastVisiblePosition() : 0;
	}

	public ListView getListView() {
		return listView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		//通知顶部部分要渐变
		if (gradientListener != null && view != null && view.getChildAt(0) != null) {
			// Reports whether the list has scrolled past its first item and how many pixels the
			// top child has moved up.
			gradientListener.onHeaderScroll(firstVisibleItem > 0, -view.getChildAt(0).getTop());
		}
		
        //通知监听器，要显不显示阴影
        if(shadowListener != null)
        {
        	// When the first item is visible its on-screen y position is passed on; otherwise the
        	// shadow listener gets false and 0.
        	if(firstVisibleItem == 0)
        	{
            	//滚动到列表顶端，显示阴影
	        	View child = view.getChildAt(firstVisibleItem);
	        	if(child != null)
	        	{
	        		int [] l = new int[2];
	        		child.getLocationOnScreen(l);
	        		shadowListener.onShadowChanged(true, l[1]);
	        	}
        	}
        	else
        	{
        		shadowListener.onShadowChanged(false, 0);
        	}
        }

		if(!hasMore) {
			return;
		}
    	
		if(loadError) {
			return;
		}
		
		//检测是否已经滚动到了最后一个
		int lastEntry = view.getLastVisiblePosition();
		// getCount includes header and footer views, so this fires when the last position,
		// normally the footer, becomes visible. Example: one header, 50 rows and a footer give
		// count 52, so loading starts once position 51 shows.
		if(lastEntry == view.getCount() - 1)
		{
			loadNextPage();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view,
			int scrollState) {
	}

	//设置阴影显示监听器
	public void setDisplayShadowListener(DisplayShadowListener shadowListener)
	{
		this.shadowListener = shadowListener;
	}

	//设置空列表时的显示文字
	public void setEmptyText(int resid) {
		emptyView.setEmptyText(resid);
	}
	
	public void setHeaderGradientListener(HeaderGradientListener listener) {
		gradientListener = listener;
	}

	public void setHeaderView(View v) {
		headerView = v;
	}
	
	//设置列表的事件监听对象
	public void setIViewNetListItemListener(ItemListener listener)
	{
		itemListener = listener;
	}
	
	/**
	 * Status 1 shows the loading text with a spinner, and 2 shows the error text and sets
	 * loadError. Any other value restores the plain text without touching the spinner. In every
	 * case the footer becomes visible.
	 */
	public void setMoreBtnStatus(int status)
	{
		if(moreBtnLayout != null && moreText != null && moreProgress != null)
		{
			int itemMoreTextId = R.string.itemMore;
			switch(status)
			{
				case 1:
					itemMoreTextId = R.string.itemLoading;
					moreProgress.setVisibility(View.VISIBLE);
					break;
				case 2:
					itemMoreTextId = R.string.itemMoreErr;
					moreProgress.setVisibility(View.GONE);
					loadError = true;
					break;
				default:
					//正常更多
				{
					break;
				}
			}
			moreText.setText(itemMoreTextId);
			moreBtnLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		if(listView != null)
		{
			listView.setOnItemClickListener(listener);
		}
	}
	
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener)
	{
		if(listView != null)
		{
			listView.setOnItemLongClickListener(listener);
		}
	}
	
	public void setShowEmptyView(boolean show) {
		showEmptyView = show;
	}
	
	public void setStartItemNum(int num)
	{
		startItemNum = num;
	}
	
	/**
	 * One page load: onPreExecute runs on the UI thread and takes a copy of startItemNum, fetch
	 * calls requestPage off that thread, and handleResult parses the result back on the UI thread.
	 */
	class LoadTask extends BaseAsyncTask
	{
		Object result;
		int startNum = 0;
		
		protected Void fetch(Void... params)
		{
			result = requestPage(startNum);
			return null;
		}
		
		protected void handleResult(Void value)
		{
			super.onPostExecute(value);
			
			// After release the views are gone, so nothing is touched.
			if(downloadStatusBox == null || listView == null)
				return;
			
			if(downloadStatusBox != null) downloadStatusBox.hide();
					
			if(!isCancelled())
			{
				loading = false;
				PageInfo result = parseResult(this.result);
				// A PageInfo with count 0 means success; null or any other count goes to
				// showLoadError.
				if(result != null && result.count == 0)
				{
					startItemNum +=  result.rank;
					onDataLoaded(result.selected);
					
					// If startItemNum is still zero after adding rank, the first page brought
					// nothing, so onEmpty and onLoadFailed fire before onLoadSucceeded.
					if(startItemNum == 0)
					{
						ViewNetListBase.this.onEmpty();
						if(itemListener != null) itemListener.onLoadFailed();
					}
					
					if(itemListener != null) itemListener.onLoadSucceeded();
				}
				else
				{
					showLoadError(result == null? -1 : result.count);
				}
				
				updateEmptyView();
			}
		}
		
        @Override
        protected Object doInBackground(Object... params) {

            return fetch((Void[])params);
        }
        
        @Override
        protected void onCancelled() {
            // Resets loading so a later loadNextPage is not blocked by a cancelled task.
            loading = false;
			super.onCancelled();
		}

		@Override
        protected void onPostExecute(Object value) {

            handleResult((Void)value);
        }
        
        @Override
        protected void onPreExecute() {
    		// Setting loading before the background work starts keeps scroll callbacks from
    		// starting a second task.
    		loading = true;
    		startNum = startItemNum;
    		// Offset 0 uses the full status box; later pages show progress in the footer.
    		if(startNum == 0) {
        		if(downloadStatusBox != null) downloadStatusBox.showDefaultLoading();
    		}
    		else {
    			setMoreBtnStatus(1);
    		}
    		
    		// result has not been fetched yet for this new task, so subclasses receive null here.
    		onDataLoaded(result);
    		if(itemListener != null) itemListener.onItemsEmpty();

    		super.onPreExecute();
		}
	}
}
