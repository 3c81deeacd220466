/*
 * A three-column pull-to-refresh grid of cover images, each with a title, a description and a
 * badge, filled page by page from a MangaGridListener. setup must run after the child views are
 * inflated: it sizes the items from the screen width, finds the grid, the empty view and the
 * status box, and wires the click, long-click, scroll and refresh listeners. LoadPageTask calls
 * requestData off the UI thread, with the page set to loadedCount and 36 per page. Back on the UI
 * thread it turns each MangaInfo whose id is not already present into a GridItem and notifies the
 * adapter. Reaching the last item, or pulling up from the end, loads the next page while hasNext
 * is set and scrollLocked is false. While the grid is being dragged or flung, uncached covers are
 * deferred and then loaded when scrolling stops.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.common.widget.EmptyView;
import cn.elvetro.manga.R;
import cn.elvetro.manga.logic.ComicShowSearchInfo;
import cn.elvetro.manga.logic.Goods;
import cn.elvetro.manga.logic.MangaInfo;
import cn.elvetro.manga.logic.RequestData_Search;
import cn.elvetro.manga.logic.SortOption;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DateFormatter;
import cn.elvetro.manga.util.DisplayUtil;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片+选项：文本 列表，按三列一组显示
 */
public class ViewNetMangaGrid extends RelativeLayout implements ViewDownloadStatusBox.IDownloadStatusBoxBtn, PullToRefreshBase.OnRefreshListener2<GridView> {
	/**页顶端预留显示文本的高度*/
	private int textTopHeight=46;
	/**页底端预留显示文本的高度*/
	private int textBottomHeight=1+31;
	/**列数*/
	private int columnCount=3;
	/**每列宽度*/
	private int columnWidth;
	/**封面显示高度*/
	private int logoHeight;
	/**项高度*/
	private int itemHeight;
	/**数量*/
	private int loadedCount=0;
	private int sourceType=0;
	/**文本左右内边距*/
	private int textPadding;
	private PullToRefreshGridView refreshGrid;
	private EmptyView emptyView;
	/**显示项列表*/
	private List<GridItem> items=new ArrayList<GridItem>();
	/**网格列表适配器*/
	private GridAdapter adapter=new GridAdapter();
	/**事件监听器*/
	private MangaGridListener listener=null;

	/**
	 * The only page task kept; loadNextPage and reload cancel it before starting a new one.
	 */
	private LoadPageTask loadTask=null;
	/**正在载入数据*/
	private boolean loading=false;
	/**
	 * Set only after a successful non-empty page; automatic next-page loading from scrolling or
	 * pull-up needs it true.
	 */
	private boolean hasNext=false;
	private GridView gridView=null;
	private ViewDownloadStatusBox statusBox=null;
	/**为true时不自动载入下页*/
	private boolean scrollLocked=false;	
	private ListCompletedListener completedListener=null;

	/**排序类型*/
	private int sort=0;
	/**排序标志*/
	private int sortFlag=0;
	/**是否需要给项名称前添加索引*/
	private boolean needRankIndex=false;
	/**排行类型*/
	private SortOption[] sortTypes=null;

	private ScrollPositionListener scrollPositionListener=null;

	public ViewNetMangaGrid(Context context) {
		super(context);
	}

	public ViewNetMangaGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewNetMangaGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Next rank number; reload resets it to 1, and it advances once per item added while
	 * needRankIndex is set.
	 */
	private int indexCounter=1;
	/**给项名称前添加索引*/
	private String prefixWithIndex(String text) {
		String result=indexCounter+"."+text;
		++indexCounter;
		return result;
	}
	
	/**网格列表适配器*/  
	private class GridAdapter extends BaseAdapter {
		@Override  
		public int getCount() {   
			return items.size();  
		}   
		@Override  
		public Object getItem(int position) {   
			return items.get(position);  
		}   
		@Override  
		public long getItemId(int position) {   
			return position;  
		}   
		@Override  
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageOptionItemHolder holder = null;
			if(convertView==null||convertView.getTag()==null) {
			    LayoutInflater inflater = LayoutInflater.from(getContext());
			    convertView = inflater.inflate(R.layout.griditemsearch, parent, false);
			    holder = new ImageOptionItemHolder();
				holder.root=(LinearLayout)convertView;
				holder.root.setLayoutParams(new AbsListView.LayoutParams(columnWidth, itemHeight));
				holder.titleView=(TextView)convertView.findViewById(R.id.name);
				holder.subtitleView=(TextView)convertView.findViewById(R.id.desc);
				holder.iconView=(ImageView)convertView.findViewById(R.id.logo);
				holder.iconView.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, logoHeight));	
				holder.badgeView=(TextView)convertView.findViewById(R.id.desc2);
				convertView.setTag(holder);
			} else {
				holder=(ImageOptionItemHolder ) convertView.getTag();
			}
			GridItem item=items.get(position);

			holder.titleView.setText(Html.fromHtml(item.title));
			holder.subtitleView.setText(item.desc);
			holder.badgeView.setText(item.badge);
			// Only type 2 items can get the rounded badge, when their status is 0; every other
			// case restores the plain style, because a recycled view may still carry the rounded
			// one.
			if (item.type == 2) {//处理商品
				ComicShowSearchInfo searchInfo = (ComicShowSearchInfo)item.data;
				if (searchInfo.status == 0) {
					holder.badgeView.setBackgroundResource(R.drawable.text_block_round_corner);
					holder.badgeView.setTextColor(getContext().getResources().getColor(R.color.text_embed));
					holder.badgeView.setPadding(textPadding, 0, textPadding, 0);
				} else {
					holder.badgeView.setBackgroundDrawable(null);
					holder.badgeView.setTextColor(getContext().getResources().getColor(R.color.text_light));
					holder.badgeView.setPadding(0,0,0,0);
				}
			} else {
				holder.badgeView.setBackgroundDrawable(null);
				holder.badgeView.setTextColor(getContext().getResources().getColor(R.color.text_light));
				holder.badgeView.setPadding(0,0,0,0);
			}


			if(TextUtils.isEmpty(item.logo)){
				holder.iconView.setImageURI(null);
				holder.iconView.setTag(null);
			} else {
				Uri uri = Uri.parse(item.logo);
				// 滚动中且未缓存时先记下地址，停止滚动后再载入
				if (scrolling && !Fresco.getImagePipeline().isInBitmapMemoryCache(uri)){
					holder.iconView.setImageURI(null);
					holder.iconView.setTag(item.logo);
				} else {
					holder.iconView.setImageURI(uri);
					holder.iconView.setTag(null);
				}
			}
			return convertView;
		}		
	}
	
	/** 加载网格页任务*/
	class LoadPageTask extends BaseAsyncTask {
		int page=0;
		RequestData_Search result=null;

		/**
		 * Runs on the background thread through doInBackground; with no listener the result stays
		 * null, and handleResult treats that as error code -1.
		 */
		protected Void loadPage(Void...params) {
			if(listener!=null)
				result=listener.requestData(page, 36);
							
			return null;
		}

        protected void handleResult(Void aVoid){
            super.onPostExecute(aVoid);				
			
			// A cancelled task, or a view already released, drops the result without touching the
			// UI.
			if(isCancelled()||statusBox==null||gridView==null)
				return;

			if(refreshGrid!=null)
				refreshGrid.onRefreshComplete();
						
			statusBox.hide();
			
			loading=false;
			
			if(result!=null&&result.code==0) {
                // Pull-up at the end is kept on only while the server reports more pages.
                if (result.hasNext) {
					refreshGrid.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                } else {
					refreshGrid.setMode(PullToRefreshBase.Mode.DISABLED);
                }

				MangaInfo[] data=result.items;
				if(data==null||data.length<1){
					onLoadEmpty();
					if(completedListener!=null){
						completedListener.onCompleted(loadedCount, true);
					}					
				} else {
					for(MangaInfo m:data){
						// Items are matched by mid, so an item already in the list is skipped when
						// a later page repeats it.
						if(findItemPosition(m.mid)==-1) {
							String badge=m.lastUp;
							String desc=m.author;
							String title=m.name;

							// Type 2 entries are ComicShowSearchInfo, whose start date and status
							// replace the author and last-update text.
							if(m.type==2) {
								ComicShowSearchInfo comicShowSearchInfo=(ComicShowSearchInfo)m;

								desc=DateFormatter.formatChineseDate(comicShowSearchInfo.startTime);
								badge=Goods.getStatusTextForType(getContext(),comicShowSearchInfo.status,comicShowSearchInfo.classId);
							} else if(m.type==1) {
								title=getContext().getString(R.string.detailOuterResourceTitle,
										m.name);
							} else {
								// For any other type, a non-empty last-update string is wrapped in
								// the historyUpDate format, and finished titles are wrapped in
								// detailFinishedTitle.
								if(!m.lastUp.equals(""))
									badge=String.format(getContext().getString(R.string.historyUpDate),
											m.lastUp);
								
								if(m.finish==1)
									title=String.format(getContext().getString(R.string.detailFinishedTitle),m.name);
							}

							if(needRankIndex) {
								title=prefixWithIndex(title);
							}

							// A recently read entry is stored as type 3; getView styles its badge
							// the plain way, since it is not type 2.
							int t=m.type;
							if(m.recentRead==1)
								t=3;

							items.add(new GridItem(m.mid,m.url,title,desc,badge,m.logoPath,t,m));
						}
					}
						
					// The sort choice and the sort options are taken from the first page only.
					if(loadedCount==0) {
						sort=result.selectedSort;
						sortFlag=result.rememberSort;
						sortTypes=result.sortOptions;
					}
							
					setHasNext(result.hasNext);
					
					notifyDataChanged();

					if(completedListener!=null) {
						completedListener.onCompleted(loadedCount, true);
					}
						
					int count=data.length;
					if(result.exhibitions!=null&&result.exhibitions.length>0){
						count-=result.exhibitions.length;
					}						
						
					// Exhibition entries are left out of the offset, and the offset grows only
					// while more pages remain. Example: 36 entries with 4 exhibitions and hasNext
					// give +32, so the next request uses page 32; the last page adds nothing.
					loadedCount+=result.hasNext?count:0;
				}
			} else {
				// A null result is reported as code -1.
				onLoadError(result==null?-1:result.code);
				
				if(completedListener!=null){
					completedListener.onCompleted(loadedCount, false);
				}					
			}
        }
		@Override
		protected Object doInBackground(Object[] params) {
			return loadPage((Void[])params);
		}
		@Override
		protected void onCancelled() {
			// Clearing the flag lets loadNextPage start a new task after a cancel.
			loading=false;
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(Object o) {
			handleResult((Void) o);
		}
		@Override
		protected void onPreExecute() {
			// The flag is set and the offset captured on the UI thread, before the background
			// request. The first page shows the status box's full loading state; later pages call
			// setNextBtnStatus(1).
			loading=true;
			page=loadedCount;
			if(page==0)
				statusBox.showDefaultLoading();
			else
				setNextBtnStatus(1);
			super.onPreExecute();
		}
	}
	
	/**
	 * 设置是否还有下页
	 */
	private void setHasNext(boolean b) {
		hasNext=b;
	}
	
	/**
	 * 设置列表事件监听器
	 */
	public Object getItem(int position) {
		return items.get(position);
	}

	public void setIViewNetMangaGrid(MangaGridListener listener){
		this.listener=listener;
	}
	/**
	 * Time of the last click, used to drop repeated clicks.
	 */
	private long lastClickTime;
	/**
	 * requestData is called on a background thread; aPage receives the loaded item offset, not a
	 * page index.
	 */
	public interface MangaGridListener {

		/**
		 * 漫画信息载入线程调用
		 * @param aPage	要载入的数据页
		 * @param aCountPerPage	每页可载入的数量
		 */
		RequestData_Search requestData(int aPage, int aCountPerPage);
		
		/**
		 *用户点击了指定项
		 *@param index 被选中的项索引
		 *@param id 被选中项的ID
		 */
		public void onGridItemClick(int index, int id);
		
		/**
		 *用户长按了指定项
		 *@param index 被长按的项索引
		 *@param id 被长按项的ID
		 */
		public boolean canShowItem(int index, int id);
	}

	/**
	 * 滚动位置变化监听
	 */
	public interface ScrollPositionListener {
		/**
		 * 滚动位置变化监听
		 */
		public void onScrollPosition(int position, int top);
	}
	
	private class ScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Reports the first visible position together with the on-screen Y of the first child
			// view.
			if(scrollPositionListener!=null) {
				View v=view.getChildAt(0);
				if(v!=null){
			        int[] location = new int[2];
			        v.getLocationOnScreen(location);

			        scrollPositionListener.onScrollPosition(firstVisibleItem, location[1]);
				}
			}

			// onScroll fires many times while the last item shows, but loadNextPage ignores calls
			// while a load runs, so only one task starts.
			if(hasNext&&!scrollLocked&&view.getLastVisiblePosition()==view.getCount()-1) {					
				loadNextPage();
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
	        // Idle loads the deferred covers; touch and fling record the scroll direction and set
	        // the scrolling flag that defers covers.
	        switch (scrollState) {
	            case SCROLL_STATE_IDLE:
	        		loadVisibleImages();
	                break;
	            case SCROLL_STATE_TOUCH_SCROLL:
	        		onScrollTouch();
	                break;
	            case SCROLL_STATE_FLING:
	        		onScrollFling();
	                break;
	        }
		}
	}

	/**
	 * 载入下页数据
	 */
	private void loadNextPage(){
		// A load needs a listener and no load in progress; any stale task is cancelled first.
		if(listener!=null&&!loading){
			if(loadTask!=null){
				loadTask.cancel(true);
			}
			loadTask=new LoadPageTask();
			loadTask.executeTask(new Void[0]);
		}
	}
		
	/**
	 * Invoked by the status box's retry button after a failed load.
	 */
	@Override
	public void onRetry(int t) {
		loadNextPage();
	}
	
	/**
	 * 重新载入数据
	 */
	public void reload() {
		if(loadTask!=null){
			loadTask.cancel(true);
		}
		
		items.clear();
		loadedCount=0;
		indexCounter=1;
		loading=false;
		setHasNext(false);
		
		notifyDataChanged();
		
		loadNextPage();
	}
	
	/**
	 * Calls findViewById, so it must run after inflation. Example: a width of 1080 with spaceH 20
	 * and lr_padding 30 gives a columnWidth of (1080-40-60)/3 = 326 and a logoHeight of 489.
	 */
	public void setup(int sourceType) {
		this.sourceType=sourceType;

		int width = getResources().getDisplayMetrics().widthPixels;
		int lr_padding=(int)getResources().getDimension(R.dimen.common_list_margin_lr);
		int tb_padding=(int)getResources().getDimension(R.dimen.common_list_margin_tb);
		int spaceH=(int)getResources().getDimension(R.dimen.common_list_columns_space);
		int spaceV=(int)getResources().getDimension(R.dimen.common_list_rows_space);
		
		textTopHeight=DisplayUtil.spToPx(textTopHeight,getContext());
		textBottomHeight=DisplayUtil.dipToPx(textBottomHeight,getContext());
		columnWidth=(width-(columnCount-1)*spaceH-lr_padding*2)/columnCount;
		logoHeight=(int)(columnWidth*1.5F);
		itemHeight=logoHeight+textTopHeight+textBottomHeight;
		
		refreshGrid=(PullToRefreshGridView)findViewById(R.id.pull_refresh_grid);
		refreshGrid.setOnRefreshListener(this);
		gridView=refreshGrid.getRefreshableView();
		gridView.setNumColumns(columnCount);
		gridView.setVerticalSpacing(spaceV);
		gridView.setHorizontalSpacing(spaceH);
		gridView.setPadding(lr_padding, tb_padding, lr_padding, tb_padding);		
		gridView.setClipChildren(false);
		gridView.setClipToPadding(false);
		
		emptyView=(EmptyView)findViewById(R.id.empty_view);
		refreshGrid.setEmptyView(emptyView);
	
		statusBox=(ViewDownloadStatusBox)findViewById(R.id.downloadStatusBox);
		statusBox.setIDownloadStatusBoxBtn(this);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			@Override  
			public void onItemClick(AdapterView<?> parent, View view,   
					int position, long id) {
				// The id is used as the index into items. Every click, accepted or not, resets
				// lastClickTime, so clicks at 0, 500 and 1000 ms fire only once: the third comes
				// 500 ms after the second.
				if(id>=-1 && listener!=null){
					// 800毫秒内的重复点击不响应
					if(lastClickTime==0||System.currentTimeMillis()-lastClickTime>=800)
					{	
						lastClickTime=System.currentTimeMillis();
						listener.onGridItemClick((int) id, items.get((int) id).id);	
					}else
					{
						lastClickTime=System.currentTimeMillis();
						
					}					
				}
			}  
		});		
		
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(id>=-1&&listener!=null){
					return listener.canShowItem((int) id, items.get((int) id).id);	
				}
				return false;
			}			
		});
	
		gridView.setAdapter(adapter);	
		gridView.setOnScrollListener(new ScrollListener());
		// A transparent selector, so no highlight is drawn over the pressed item.
		gridView.setSelector(new ColorDrawable(0));

		statusBox.reset();
		
		textPadding=DisplayUtil.dipToPx(3.0F,getContext());
	}
	
	/**
	 * 查找指定ID的项索引
	 * @return -1为未找到
	 */
	private int findItemPosition(int id){
		for(int i=0,n=items.size();i<n;++i){
			if(items.get(i).id==id)
				return i;
		}
		return -1;
	}
	
	/**
	 * 设置底部按钮状态
	 */
	public void setNextBtnStatus(int status) {
		
	}
	
	/**
	 * 获取指定索引的数据项
	 */
	public Object getItemOrNull(int position){
		// Returns null for any index out of range, where getItem does not check.
		if(items!=null&&position<items.size()&&position>=0)
			return items.get(position);
		return null;
	}
	
	/**
	 * 清除列表
	 */
	public void release() {
		if(gridView!=null){
			gridView.setOnScrollListener(null);
			gridView.setAdapter(null);
			gridView=null;
		}
		
		if(loadTask!=null) {			
			loadTask.cancel(true);
			loadTask=null;
		}
		
		if(statusBox!=null) {
			statusBox.setIDownloadStatusBoxBtn(null);
			statusBox.release();
			statusBox=null;
		}
		
		adapter=null;
		items.clear();
		items=null;
		
		listener=null;
		completedListener=null;
	}
	
	/**
	 * Only a first-page failure uses the full error screen with a retry button; later failures go
	 * to setNextBtnStatus(2).
	 */
	protected void onLoadError(int code) {
		if(loadedCount==0){
			statusBox.showErrorRes(R.string.listLoadErrText,R.string.listReBtnText,0);
		}else{
			setNextBtnStatus(2);
		}
	}
	
	protected void onLoadEmpty() {
	}
	
	public void notifyDataChanged(){
		if(adapter!=null)
			adapter.notifyDataSetChanged();
	}
		
	public int getSort() {
		return sort;
	}
	
	/**
	 * 获得排序类型
	 */
	public SortOption[] getSortType() {
		return sortTypes;
	}
	
	/**
	 * 是否是排行排序
	 */
	public boolean isRankSort() {
		// Both sortFlag and the sort options come from the first page's rememberSort.
		return sortFlag==1?true:false;
	}
	
	/**
	 * 设置列表加载事件监听器
	 */
	public void setIMangaGridCompleted(ListCompletedListener listener) {
		this.completedListener=listener;
	}
	
	public interface ListCompletedListener {
		/**
		 * 列表加载事件监听器
		 * @param loadedCount 已经载入的数量
		 * @param success 是否载入成功
		 */
		public void onCompleted(int loadedCount,boolean success);
	}

	/**
	 * @param needRankIndex 是否需要给项名称前添加索引
	 */
	public void setNeedRankIndex(boolean needRankIndex) {
		this.needRankIndex=needRankIndex;
	}

	public void setOnMangaGirdScrollListener(ScrollPositionListener listener) {
		this.scrollPositionListener=listener;
	}
	
	/**
	 * 作为 PullToRefreshGridView.OnRefreshListener2 的实现：开始下拉刷新
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<GridView> rv) {

	}

	/**
	 * 作为 PullToRefreshGridView.OnRefreshListener2 的实现：底端上拉请求下页看始
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<GridView> rv) {
		// The same conditions as the scroll-triggered load.
		if(hasNext&&!scrollLocked&&gridView.getLastVisiblePosition()==gridView.getCount()-1)
			loadNextPage();
	}

	private int firstVisible;
	private int firstVisibleTop;
	private boolean scrolling=false;

	private void onScrollFling() {
		recordScrollPosition();
	}

	private void onScrollTouch() {
		recordScrollPosition();
	}

	private boolean scrollingUp=true;
	/**
	 * The content counts as moving up when the first visible position grows (for example 6 to 9),
	 * or when it stays the same and the first child's top decreases; equal values keep the last
	 * direction.
	 */
	private void recordScrollPosition() {
		scrolling=true;

		int position = gridView.getFirstVisiblePosition();
		int top = gridView.getChildCount() > 0 ? gridView.getChildAt(0).getTop() : 0;

		if(position>firstVisible) {
			scrollingUp=true;
		} else if(position<firstVisible) {
			scrollingUp=false;
		} else {
			if(top<firstVisibleTop) {//上移
				scrollingUp=true;
			} else if(top>firstVisibleTop) {//下滚
				scrollingUp=false;
			}
		}

		firstVisible = position;
		firstVisibleTop = top;
	}

	/**
	 * Clears scrolling so getView loads covers directly again. It then walks the visible children
	 * top to bottom after upward movement and bottom to top otherwise, loading any address parked
	 * in an image tag.
	 */
	private void loadVisibleImages() {
		scrolling=false;

	    int count=gridView.getChildCount();

	    int start=0;
	    int step=1;
	    if(!scrollingUp) {
	    	start=count-1;
	    	step=-1;
	    }

	    ImageOptionItemHolder holder;
	    for(int i=0;i<count;++i) {
			holder=(ImageOptionItemHolder)gridView.getChildAt(start+i*step).getTag();
			// A null or empty tag means that cover was already requested.
			String url=(String)holder.iconView.getTag();
			if(!TextUtils.isEmpty(url)){
				holder.iconView.setImageURI(Uri.parse(url));
				holder.iconView.setTag(null);
			}
	    }
	}
}
