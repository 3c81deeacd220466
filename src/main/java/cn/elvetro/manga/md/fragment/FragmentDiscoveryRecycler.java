/*
 * Loads a paged article list for one discovery tab, chosen by the type argument, and shows it in
 * the lazy-load recycler of the base class. The first page is requested with cursor 0, and later
 * pages pass the id of the last item as the cursor; posts whose id is already in the list are
 * dropped. Each successful refresh writes the response text to a cache file for that type, and
 * onViewCreated reads it back so the list has content before the first request. A scroll listener
 * reports scroll direction to the parent through Reloadable, and onResume forces a refresh once
 * more than a day has passed since the last load.
 */
package cn.elvetro.manga.md.fragment;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import cn.elvetro.common.widget.EmptyView;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.d.CacheFiles;
import cn.elvetro.manga.md.model.PageResult;
import cn.elvetro.manga.md.model.PostEntry;
import cn.elvetro.manga.md.widget.ArticleItemView;
import cn.elvetro.manga.md.widget.Reloadable;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.wbk.ui.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FragmentDiscoveryRecycler extends FragmentLazyLoadRecycler{
	/**
	 * Protected so the follow subclass can read and clear it; on the first view creation it is
	 * replaced outright by the cached items.
	 */
	protected List<PostEntry> items = new ArrayList<>();
	/**
	 * Set by requestData and read by onDataLoaded, which merges the page that the preceding
	 * request parsed.
	 */
	private PageResult response;
	/**
	 * Text returned by the last ApiClient call; PageResult parses it, and refreshes store it in
	 * the cache file.
	 */
	private String requestUrl;
	private int scrollThreshold;
	private boolean loadedOnce = false;
	private Reloadable discoveryListener;
	/**
	 * elapsedRealtime of the last request, which onResume compares against.
	 */
	private long lastLoadTime = 0;
	/**
	 * Counts resumes so the first resume after creation never triggers the one-day refresh.
	 */
	private int resumeCount = 0;
	/**
	 * Tab position from the arguments; it selects the API list, the cache file name and the item
	 * view code.
	 */
	int type;
	private int paddingTop, paddingBottom;

	public static Bundle newArguments(int type, int paddingTop, int paddingBottom){
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putInt("paddingTop", paddingTop);
		bundle.putInt("paddingBottom", paddingBottom);
		return bundle;
	}

	private void onFirstShow(){
	}

	/**
	 * Linear scan by post id, so merging a page of n items into m existing ones takes up to n×m
	 * comparisons.
	 */
	private boolean containsItem(PostEntry itemEntry){
		boolean flag = false;
		for(int i = 0; i < items.size(); i++){
			if(items.get(i).post.id == itemEntry.post.id){
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * Maps tabs 0, 1 and 2 to the code passed to ArticleItemView; any other value gets the default
	 * code.
	 */
	private int getTypeCode(){
		int typeCode;
		switch (type){
			case 0:
				typeCode = 441;
				break;
			case 1:
				typeCode = 442;
				break;
			case 2:
				typeCode = 443;
				break;
			default:
				typeCode = 44;
				break;
		}
		return typeCode;
	}

	@Override
	protected RecyclerView.ViewHolder createItemHolder(ViewGroup parent) {
		View view = new ArticleItemView(getActivity(), null, getTypeCode(), "");
		return createHolder(view);
	}

	@Override
	protected void setItemOffsets(Rect outRect, int pos) {
		// Position 0 keeps whatever offset it already has, and every other item gets none.
		if(pos!=0){
			outRect.set(0, 0, 0, 0);
		}
	}

	@Override
	protected void bindItemHolder(RecyclerView.ViewHolder holder, int pos) {
		if(holder.itemView instanceof ArticleItemView){
			PostEntry item = items.get(pos);
			ArticleItemView view = (ArticleItemView) holder.itemView;
			view.setDataSource(item);
			// During a scroll only the data is bound; onScrollIdle loads the pictures afterwards.
			if(!scrolling) {
				view.loadPictures();
			}
		}
	}

	@Override
	protected void onDataLoaded(Result result, boolean isRefresh) {
		// A failed request (code -1) leaves the list as it is but still sets loadedOnce and
		// reaches the error handler and the base class.
		if(result.code == 0){
			if(loadedOnce && isRefresh){
				if(isVisible()) {
					onFirstShow();
				}
			}
			if(isRefresh) {
				if(getActivity()!=null) {
					// Only refreshes are cached, so the file holds a first page for this tab.
					final String cacheFile = CacheFiles.getCacheFile(getActivity(), CacheFiles.cacheFileNames[type]).getAbsolutePath();
					FileUtils.writeTextFile(cacheFile, requestUrl);
				}
				// Cleared after the cache write and before merging, so a refresh replaces the list
				// while a load-more appends to it.
				items.clear();
			}
			for(int i = 0; i < response.items.size(); i++){
				PostEntry itemEntry = response.items.get(i);
				if(!containsItem(itemEntry)) {
					items.add(itemEntry);
				}
			}
		}
		loadedOnce = true;
		LoginExpiredHandler.handleErrorResult(getContext(), response);
		super.onDataLoaded(result, isRefresh);
	}

	@Override
	protected int getLoadMoreThreshold() {
		return layoutManager.findLastVisibleItemPosition();
	}

	@Override
	public View createHeaderView(ViewGroup parent) {
		EmptyView emptyView = new EmptyView(getActivity(), null);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setEmptyText(getEmptyText());
        emptyView.setBackgroundColor(Color.WHITE);
        // Height is the recycler minus its padding, so the empty message sits centred between top
        // and bottom padding.
        emptyView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom()));
		return emptyView;
	}

	@Override
	protected Result requestData(boolean refresh) {
		recordLoadTime();
		// An empty list has no item to act as a cursor, so it starts from the first page; every
		// request asks for 20 items.
		if(refresh || items.isEmpty()){
			requestUrl = new ApiClient().getArticleList(UserSession.getInstance().getUserInfo().getToken(), type, 0, 20);
		}else{
			PostEntry lastItemEntry = items.get(items.size() - 1);
			// Cursor paging: if the list ends at post id 9051, the next request passes 9051 and
			// asks for 20 more.
			requestUrl = new ApiClient().getArticleListByCursor(UserSession.getInstance().getUserInfo().getToken(), type, lastItemEntry.post.id, 20);
		}
		response = PageResult.parse(requestUrl);
		Result result = new Result();
		// A null parse becomes code -1; on success hasMore comes from the page's hasNext.
		if(response != null){
			result.code = 0;
			result.hasMore = response.hasNext;
		}else{
			result.code = -1;
		}
		return result;
	}

	public void recordLoadTime(){
		lastLoadTime = SystemClock.elapsedRealtime();
	}

	public void scrollToTop() {
		if(getDataCount() > 0){
			// If the first attached child sits at adapter position 11 or later, the list jumps
			// before the smooth scroll (see below).
			if(recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0)) < 11){
				layoutManager.smoothScrollToPosition(recyclerView, null, 0);
			}else{
				//首先滑动到10位置，然后平滑滚动至顶部，以减少计算量
				layoutManager.scrollToPosition(10);
				layoutManager.smoothScrollToPosition(recyclerView, null, 0);
			}
		}
	}

	public void reload() {
        refresh(true);
	}

	public String getEmptyText() {
		return getString(R.string.discovery_default_null);
	}

    @Override
    protected int getDataCount() {
        return items.size();
    }

    @Override
	protected void onScrollIdle() {
		for(int i = 0; i < recyclerView.getChildCount(); i++){
			View view = recyclerView.getChildAt(i);
			if(view instanceof ArticleItemView){
				ArticleItemView itemView = (ArticleItemView) view;
				itemView.loadPictures();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null){
			// Arguments take precedence over the saved bundle; both carry the same three keys
			// because onSaveInstanceState writes newArguments.
			savedInstanceState = getArguments();
		}
		if(savedInstanceState != null){
			type = savedInstanceState.getInt("type");
			paddingTop = savedInstanceState.getInt("paddingTop");
			paddingBottom = savedInstanceState.getInt("paddingBottom");
		}
		// Only a FragmentDiscovery parent gets scroll callbacks; otherwise discoveryListener stays
		// null and the scroll listener does nothing.
		if(getParentFragment() != null && getParentFragment() instanceof FragmentDiscovery){
			discoveryListener = (Reloadable) getParentFragment();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		long currentTime = SystemClock.elapsedRealtime();
		// 24 * 60 * 60 * 1000 ms is one day, so a return 25 hours after the last load refreshes,
		// but the first resume after creation never does.
		if(Math.abs(currentTime - lastLoadTime) > 24 * 60 * 60 * 1000 && resumeCount != 0){
			refresh(true);
			recordLoadTime();
		}
		resumeCount++;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putAll(newArguments(type, paddingTop, paddingBottom));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// firstLoad is inherited; the cache, the scroll listener and the refresh offsets are set
		// up only on that pass, while the padding below is applied on every view creation.
		if(firstLoad) {
			String cacheText = null;
			if(getActivity() != null) {
				File cacheFile = CacheFiles.getCacheFile(getActivity(), CacheFiles.cacheFileNames[type]);
				cacheText = FileUtils.readFileText(cacheFile.getAbsolutePath());
			}
			if (!TextUtils.isEmpty(cacheText)) {
				PageResult cacheResponse = PageResult.parse(cacheText);
				if(cacheResponse!=null) {
					// The cached page replaces the list before the base class onViewCreated runs.
					items = cacheResponse.items;
				}
			}
			scrollThreshold = DisplayUtil.dipToPx(10.0F, getActivity());
			recyclerView.addOnScrollListener(new ScrollListener());
			// Both offsets come from the top padding, e.g. a padding of 48 px gives 24 and 48 plus
			// the swipe padding dimension.
			setRefreshOffset(paddingTop / 2, paddingTop + getResources().getDimensionPixelSize(R.dimen.discovery_swipe_layout_top_padding));
		}
		// With clipping off, items stay drawn inside the padding area as they scroll under the
		// indicator and button instead of being cut at its edge.
		recyclerView.setClipToPadding(false);
		recyclerView.setClipChildren(false);
		recyclerView.setPadding(recyclerView.getPaddingLeft(), paddingTop, recyclerView.getPaddingRight(), paddingBottom);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	private class ScrollListener extends RecyclerView.OnScrollListener {
		/**
		 * Sum of dy since the drag began or since the direction last flipped.
		 */
		private int accumulatedDy;
		private boolean scrolling;
		private int lastDy = 0;
		@Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Counting starts when a drag begins and continues through any settle that follows
            // until the list is idle.
            if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
				scrolling = true;
				accumulatedDy = 0;
            }else if(newState == RecyclerView.SCROLL_STATE_IDLE){
				scrolling = false;
			}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			if(scrolling && discoveryListener != null) {
				//滚动至顶部
				if(layoutManager.findFirstVisibleItemPosition() == 0 && FragmentDiscoveryRecycler.this.recyclerView.getChildAt(0).getTop() == FragmentDiscoveryRecycler.this.recyclerView.getPaddingTop()){
					discoveryListener.reload();
				}else {
					if(lastDy != 0){
						// A change of direction resets the sum, so only movement in the new
						// direction counts.
						if(lastDy > 0 && dy < 0 || lastDy < 0 && dy > 0){
							accumulatedDy = 0;
						}
					}
					lastDy = dy;
					accumulatedDy += dy;
					// With the 10 dp threshold (30 px at 3x density), scrolling the content down
					// past it hides the button and scrolling up past it shows it; reload and
					// clearData ignore repeats.
					if (accumulatedDy > scrollThreshold) {
						discoveryListener.clearData();
					}
					if (accumulatedDy < -scrollThreshold) {
						discoveryListener.reload();
					}
				}
			}
		}
    }
}
