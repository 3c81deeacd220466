/*
 * Shows the category groups and reloads them when the page first appears or when more than 30
 * minutes have passed since the last load. reload clears the items and the logo cache, empties the
 * grid, then hands off to the base grid. requestData fetches the groups through ApiClient and
 * records the fetch time, and parseResult appends them to items. The adapter queues logo downloads
 * as cells are drawn. onBitmapLoaded keeps only logos near the visible window in the cache and
 * puts each one into the ImageView whose tag equals the group id.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvetro.common.widget.ViewBukaViewPager;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.UrlBitmapLoader;
import cn.elvetro.manga.logic.GroupsResponse;
import cn.elvetro.manga.logic.GroupsResponse.GroupItem;
import cn.elvetro.manga.logic.PageInfo;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid page listing category groups. It loads the groups through the base grid's request and parse
 * steps and loads each group's logo through a UrlBitmapLoader.
 */
public class HDViewCategoryGrid extends HDViewAsyncBaseGrid implements
		ViewBukaViewPager.Page, UrlBitmapLoader.OnBitmapListener {

	/**
	 * Zero means the groups have never been loaded. Otherwise it holds an elapsedRealtime value,
	 * so it is unaffected by wall-clock changes.
	 */
	private long lastRefreshTime = 0;

	private List<GroupItem> items;
	private UrlBitmapLoader logoLoader;
	private CategoryItemClickListener itemClickListener;

	private CategoryAdapter adapter;

	public HDViewCategoryGrid(Context context) {
		super(context);
	}

	/**
	 * Linear search over items by groupId. Returns -1 when no item matches.
	 */
	private int findIndexById(int mangaId) {
		for (int i = 0; i < items.size(); i ++) {
			if (items.get(i).groupId == mangaId)
				return i;
		}
		return -1;
	}
	
	class CategoryViewHolder {
		private ImageView logoView;
		private TextView nameView;
	}

	@Override
	public void onAttached() {
		// 1800000 ms is 30 minutes. Math.abs makes the check tolerate a stamp that is newer than
		// now.
		long now = SystemClock.elapsedRealtime();
		if (lastRefreshTime == 0 
				|| Math.abs(now - lastRefreshTime) > 1800000L) {
			lastRefreshTime = now;
			reload();
		}
	}

	@Override
	public void onBitmapLoaded(int bookid, Bitmap bm) {
		if (null != bm) {
			int firstVisible = getFirstVisiblePosition();
			int lastVisible = getLastVisiblePosition();
			if (lastVisible < firstVisible)
				return;
			
			// This is one less than the number of visible cells, because both positions are
			// inclusive. For example, with first 10 and last 17, gridItemCount is 7, the accepted
			// range is 3..24, and logos outside it are discarded.
			int gridItemCount = lastVisible - firstVisible;
			int targetIndex = findIndexById(bookid);
			int targetFrom = firstVisible - gridItemCount;
			int targetTo = lastVisible + gridItemCount;
			//判断是否在我们的加载的范围内，如果不是，则直接忽略
			if (targetIndex < targetFrom || targetIndex > targetTo)
				return;
			
			//清除不可见范围的图片
			for (int i = 0; i < items.size() && logoLoader.bitmapCount() > gridItemCount * 3; i ++) {
				if (i < targetFrom || i > targetTo) {
					logoLoader.removeBitmap(items.get(i).groupId);
				}
			}
			
			// The tag lookup works because getView tags each logo view with the boxed group id,
			// and findViewWithTag compares tags with equals.
			logoLoader.putBitmap(bookid, bm);
			ImageView iconView = (ImageView) findViewWithTag(bookid);
			if (null != iconView)
				iconView.setImageBitmap(bm);
		}
	}

	class CategoryAdapter extends BaseAdapter {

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
			CategoryViewHolder holder;
			if (null == convertView) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.hd_item_category, parent, false);
				holder = new CategoryViewHolder();
				holder.logoView = (ImageView) convertView.findViewById(R.id.category_logo);
				holder.nameView = (TextView) convertView.findViewById(R.id.category_name);
				convertView.setTag(holder);
			} else {
				holder = (CategoryViewHolder) convertView.getTag();
			}
			
			GroupItem item = items.get(position);
			holder.nameView.setText(item.groupName);
			// This tag lets onBitmapLoaded find the view when the logo arrives later.
			holder.logoView.setTag(item.groupId);
			
			int firstVisible = getFirstVisiblePosition();
			int lastVisible = getLastVisiblePosition();
			//判断是上滚还是下滚，根据前一次的firstVisible
			if (firstVisible > lastFirstVisible) {
				scrollingDown = true;
			} else if (firstVisible < lastFirstVisible) {
				scrollingDown = false;
			}
			lastFirstVisible = firstVisible;
			Bitmap bg = logoLoader.getBitmap(item.groupId);
			if (null != bg) {
				holder.logoView.setImageBitmap(bg);
			} else {
				// A placeholder shows until the logo arrives. When the grid reports a valid range,
				// the ids at positions first..last-1 are passed to cancelQueued, with 0 for
				// positions outside items.
				holder.logoView.setImageResource(R.drawable.cbg);
				if (lastVisible > firstVisible) {
					int[] cancelItems = new int[lastVisible - firstVisible];
					for (int i = 0; i < cancelItems.length; i ++) {
						int index = firstVisible + i;
						if (index < 0 || index >= items.size())
							cancelItems[i] = 0;
						else
							cancelItems[i] = items.get(index).groupId;
					}
					logoLoader.cancelQueued(cancelItems);
					//Prefetch logos in the scroll direction
					int groupCount = (lastVisible - firstVisible) * 2;
					int delta = scrollingDown ? 1 : -1;
					int index = scrollingDown ? firstVisible : lastVisible;
					for (int i = 0; i < groupCount; i ++) {
						int logoItem = index + i * delta;
						if (logoItem < 0 || logoItem >= items.size())
							continue;
						logoLoader.enqueue(items.get(logoItem).groupId, items.get(logoItem).logo);
					}
				}
				//Request the current item's logo
				logoLoader.enqueue(item.groupId, item.logo);
			}
			
			return convertView;
		}
		
	}

	@Override
	public void init(BaseAdapter adapter) {
		items = new ArrayList<GroupItem>();
		this.adapter = new CategoryAdapter();
		logoLoader = new UrlBitmapLoader();
		logoLoader.setListener(1, this);
		super.init(this.adapter);
		
		// The column count comes from resources. STRETCH_SPACING keeps columns at 132 dp and
		// spreads the leftover width into the gaps.
		setNumColumns(getContext().getResources().getInteger(R.integer.hd_category_grid_num_columns));
		itemClickListener = new CategoryItemClickListener();
		setOnGridItemClickListener(itemClickListener);
		
		GridView grid = getGridView();
		grid.setStretchMode(GridView.STRETCH_SPACING);
		grid.setColumnWidth(DisplayUtil.dipToPx(132, getContext()));
	}

	class CategoryItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			GroupItem item = items.get(index);
			// Only groups whose function is 100 or less open the category grid; taps on other
			// groups do nothing.
			if (item.function <= 100) {
				Intent intent = new Intent(getContext(), HDActivityMangaCategoryGrid.class);
				intent.putExtra("func", item.function);
				intent.putExtra("title", item.groupName);
				intent.putExtra("param", item.param);
				intent.putExtra("supportsort", item.supportSort);
				getContext().startActivity(intent);
			}
		}
	}

	/**
	 * These hold state between getView calls, for the scroll-direction check.
	 */
	private int lastFirstVisible;
	private boolean scrollingDown;

	@Override
	public void onSelectedChanged(boolean selected) {
		if (selected) {
			onAttached();
		}
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void release() {
		onRetry();
	}

	@Override
	public void reload() {
		// Clearing and notifying first empties the grid before the base reload fetches fresh data.
		onRetry();
		adapter.notifyDataSetChanged();
		super.reload();
	}

	public void onRetry() {
		if (null != items)
			items.clear();
		if (null != logoLoader) {
			logoLoader.clearQueue();
			logoLoader.clearBitmaps();
		}
	}

	@Override
	protected void loadData() {
	}

	@Override
	protected Object requestData() {
		lastRefreshTime = SystemClock.elapsedRealtime();
		ApiClient client = new ApiClient();
		return client.getMangaGroups();
	}

	@Override
	protected PageInfo parseResult(Object data) {
		// A null response yields null; otherwise pageInfo carries the response code in count and
		// the group count in rank. rank stays unset when groups is null.
		if (data == null)
			return null;
		
		PageInfo pageInfo = new PageInfo();
		GroupsResponse groupsResp = (GroupsResponse) data;
		pageInfo.count = groupsResp.code;
		pageInfo.selected = false;
		if (null == groupsResp.groups)
			return pageInfo;
		
		pageInfo.rank = groupsResp.groups.size();
		items.addAll(groupsResp.groups);
		return pageInfo;
	}

}
