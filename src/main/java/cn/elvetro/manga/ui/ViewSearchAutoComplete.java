/*
 * A drop-down list of search suggestions fed by a local cache, which is topped up from the
 * search-tips API. setString lowercases the text, keeps the previous keyword and starts a
 * SuggestSearchTask. That task filters the cache for up to five matches; when it finds fewer, it
 * may start a FetchSuggestTask, depending on how the new text relates to the previous one. A
 * finished fetch merges new keys into the cache and, if any were added, runs the search again for
 * the current keyword. The fetching flag lets only one fetch run at a time.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.elvetro.manga.R;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.SearchTipsResponse;
import cn.elvetro.manga.logic.SearchTipsResponse.Item;
import cn.elvetro.manga.util.BaseAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 向用户显示搜索建议列表
 *
 */
public class ViewSearchAutoComplete extends ListView {

	/**
	 * 搜索触发事件的回调接口
	 */
	public interface SuggestListener {
		public void onSuggestionsShown();
		public void onSuggestionsHidden();
		public void onSuggestionChosen(String item);
	}
	
	/**
	 * Latest lowercased input from setString; FetchSuggestTask reads it to drop stale results and
	 * to run the search again.
	 */
	private String keyword = "";
	private FetchSuggestTask fetchTask = null;
	private SuggestSearchTask suggestTask = null;
	/**
	 * Fetched items with no repeated key; every access locks on the list itself.
	 */
	private List<Item> cachedSuggestions = new ArrayList<Item>();
	private List<Item> suggestions = new ArrayList<Item>();
	
	/**
	 * 记录是否需要继续向服务器请求，
	 * 请求出错时为真，服务器无结果时为假。
	 */
	private volatile boolean resultsComplete = true, 
					fetching = false;
	
	/**
	 * The query of the most recent fetch, set when the fetch task is created; runSearch compares
	 * against it to decide whether to fetch again.
	 */
	private volatile String lastQuery = "";
	
	private SuggestAdapter suggestAdapter = new SuggestAdapter();
	private SuggestListener suggestListener = null;
	
	/**
	 * 当前是否等待显示列表的标记。
	 * 为真时，查询到suggestions非空时显示列表。
	 */
	private boolean pendingShow = false;
	
	public ViewSearchAutoComplete(Context context) {
		super(context);
	}

	public ViewSearchAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewSearchAutoComplete(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * True when body is a strict prefix of header: with header "naru" and body "nar", the text got
	 * shorter.
	 */
	private boolean isExtend(String header, String body) {
		return body.length() <= header.length() 
				&& header.startsWith(body)
				&& !header.equals(body);
	}
	
	/**
	 * 比较前后两个查询的关系是否是增加字符的关系
	 * @param str
	 * @param last
	 * @return
	 */
	private boolean isBackspace(String str, String last) {
		// True when str extends a non-empty last, for example str "nar" and last "na".
		return str.length() >= last.length() 
				&& !last.equals("")
				&& str.startsWith(last)
				&& !str.equals(last);
	}
	
	/**
	 * 过滤缓存的请求结果
	 * @param key 关键词
	 * @return 过滤或查找后符合条件的结果
	 */
	private ArrayList<Item> filterCached(String key){
		ArrayList<Item> filters = new ArrayList<Item>();

		// An empty query gives an empty list rather than the whole cache.
		if(key==null||key.equals("")){
			return filters;
		}
		
		synchronized (cachedSuggestions) {
			for(Item item : cachedSuggestions){
				// Keys and values are lowercased before matching, while the key argument is
				// already lowercased by setString. An item matches by its key or by any one of its
				// values, and it is added once.
				if(item.key.toLowerCase().startsWith(key)){
					filters.add(item);
				} else if(item.values!=null){
					for(String value : item.values){
						if(value.toLowerCase().startsWith(key)){
							filters.add(item);
							break;
						}
					}
				}
				
				// Caps the filtered list at five, the same count runSearch uses to decide whether
				// the cache is enough.
				if(filters.size() >= 5){
					break;
				}
			}
		}
		return filters;
	}
	
	/**
	 * 清空缓存
	 */
	private void clearCache() {
		synchronized (cachedSuggestions) {
			cachedSuggestions.clear();
		}
	}
	
	private synchronized void startFetch(String key) {
		// A second fetch is dropped while one is running. The merge step searches again with the
		// newest keyword, so text typed in the meantime still gets results when new keys arrive.
		if (fetching) {
			return;
		}
		cancelFetchTask();
		fetchTask = new FetchSuggestTask(key);
		fetchTask.executeTask(new Void[0]);
	}

	private void startSuggestSearch(String query, String previous) {
		cancelSuggestTask();
		suggestTask = new SuggestSearchTask(query, previous);
		suggestTask.executeTask(new Void[0]);
	}
	
	/**
	 * 隐藏搜索提示列表
	 */
	private void hideList() {
		setVisibility(View.GONE);
		if (suggestListener != null) {
			suggestListener.onSuggestionsHidden();
		}
	}

	/**
	 * 显示搜索提示列表并通知适配器更新
	 */
	private void showList() {
		setVisibility(View.VISIBLE);
		notifyAdapter();
		if (suggestListener != null) {
			suggestListener.onSuggestionsShown();
		}
	}

	/**
	 * 通知适配器数据已更新
	 */
	private void notifyAdapter() {
		if (suggestAdapter != null) {
			suggestAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 取消搜索建议任务
	 */
	private void cancelSuggestTask() {
		if (suggestTask != null) {
			suggestTask.cancel(true);
		}
	}

	/**
	 * 取消API抓取任务
	 */
	private synchronized void cancelFetchTask() {
		if (fetchTask != null) {
			fetchTask.cancel(true);
		}
	}
	
	/**
	 * api请求查询的异步任务
	 *
	 */
	private class FetchSuggestTask extends BaseAsyncTask {

		private String query = "";
		SearchTipsResponse response = null;

		public FetchSuggestTask(String query) {
			this.query = query;

			// Set in the constructor, inside the synchronized startFetch, so no second fetch can
			// slip in before this one starts.
			fetching = true;
			lastQuery = query;
		}

		protected Void fetchFromApi(Void... params) {
			if (query != null) {
				ApiClient apiClient = new ApiClient();
				response = apiClient.getSearchTips(query);
			}
			return null;
		}

		protected void mergeResults(Void result) {
			super.onPostExecute(result);

			synchronized (ViewSearchAutoComplete.this) {
				fetching = false;
			}

			// The outcome sets resultsComplete. An error or a non-zero code sets it true so the
			// next search fetches again, an empty result sets it false, and otherwise the server's
			// hasNext decides.
			if (response != null && response.code == 0) {
				if (response.items == null || response.items.length == 0) {
					resultsComplete = false;
				} else {
					// 如果关键词不为空，但关键词首字符与本次查询的首字符不一致，抛弃结果
					if (!keyword.equals("")&& !keyword.substring(0, 1).equals(query.substring(0, 1))) {
						return;
					}
					resultsComplete = response.hasNext;

					synchronized (cachedSuggestions) {
						boolean found, addCount = false;

						for (Item item : response.items) {
							found = false;
							for (Item cachedItem : cachedSuggestions) {
								if (cachedItem.key.equals(item.key)) {
									found = true;
									break;
								}
							}

							if (!found) {
								cachedSuggestions.add(item);
								addCount = true;
							}
						}

						// 产生了新的数据，再次搜索一次
						if (addCount) {
							// Searches the cache again for the current keyword, with the fetched
							// query as the previous text, so the new keys reach the list.
							startSuggestSearch(keyword, query);
						}
					}
				}
			} else {
				resultsComplete = true;
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchFromApi((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			mergeResults((Void) result);
		}
	}

	/**
	 * 过滤缓存并按需发起请求的异步任务
	 *
	 */
	private class SuggestSearchTask extends BaseAsyncTask {
		
		String query = "";
		String candidate = "";
		ArrayList<Item> results = new ArrayList<Item>();
		
		public SuggestSearchTask(String query, String candidate) {
			super();
			this.query = query;
			this.candidate = candidate;
		}
		
		protected Void runSearch(Void ...params) {
			if(query.equals("")){
				return null;
			}

			results = filterCached(query);
			
			// Five or more cached matches mean no fetch.
			if (results.size() < 5) {
				// The text got shorter: fetch if resultsComplete is set, or if the last fetched
				// query is at least as long as the new text.
				if (isExtend(candidate, query)) {
					if (resultsComplete || lastQuery.length() >= query.length()) {
						startFetch(query);
					}
				} else if (isBackspace(query, candidate)) {
					if (resultsComplete || !query.startsWith(lastQuery)) {
						startFetch(query);
					}
				} else if(!query.equals(candidate)) {
					if(results.size()==0){
						clearCache();
					}
					startFetch(query);
				}
			}
			
			return null;
		}
		
		protected void applyResults(Void result) {
			super.onPostExecute(result);

			// A cancelled search, or a view whose adapter detach has set to null, leaves the list
			// unchanged.
			if (isCancelled() || suggestAdapter == null){
				return;
			}

			suggestions = results;
			notifyAdapter();

			// An empty result always hides the list. A non-empty one shows it only while
			// pendingShow is set, so after dismissSuggestions late results do not reopen it.
			if(suggestions.size()<1){
				hideList();
			} else if(pendingShow){
				showList();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runSearch((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyResults((Void) result);
		}
		
	}
	
	/**
	 * 适配器类，管理建议结果
	 *
	 */
	private class SuggestAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return suggestions.size();
		}

		@Override
		public Object getItem(int index) {
			return suggestions.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			
			View row = LayoutInflater.from(getContext()).inflate(
							R.layout.item_search_ac, null);
			TextView text = (TextView) row.findViewById(R.id.seacrhAcName);
			text.setText(suggestions.get(position).key);
			text.setOnClickListener(new OnClickListener(){
				/**
				 * 当被点击时，提供搜索内容给事件监听接口
				 * @see android.view.View.OnClickListener#onClick(android.view.View)
				 */
				@Override
				public void onClick(View v) {
					if(suggestListener != null){
						// The chosen key goes to the listener before the list closes; with no
						// listener the tap does nothing.
						suggestListener.onSuggestionChosen(suggestions.get(position).key);
						dismissSuggestions();
					}
				}
			});
			return row;
		}
	}
	
	/**
	 * 隐藏列表并设置适配器
	 */
	public void attach(){
		dismissSuggestions();
		this.setAdapter(suggestAdapter);
	}
	
	/**
	 * 释放适配器、任务和缓存
	 */
	public void detach(){
		// After this, applyResults sees a null adapter and returns, so running tasks cannot update
		// the list.
		this.setAdapter(null);
		suggestAdapter = null;
		cancelFetchTask();
		cancelSuggestTask();
		suggestions.clear();
		clearCache();
		suggestListener = null;
	}
	
	public boolean isShowingList(){
		return getVisibility() == View.VISIBLE;
	}
	
	/**
	 * 调整宽度
	 */
	public void adjustWidth(){
		ViewGroup.LayoutParams params = getLayoutParams();
		// getDimensionPixelSize gives the dimension resource in pixels.
		int widthDP = this.getContext().getResources().getDimensionPixelSize(R.dimen.main_search_input_width_dp);
		params.width = widthDP;
		setLayoutParams(params);
	}
	
	public void dismissSuggestions(){
		pendingShow = false;
		hideList();
	}
	
	public void setIViewSearchAutoComplete(SuggestListener listener) {
		this.suggestListener = listener;
	}
	
	/**
	 * 创建新的搜索请求
	 * @param query
	 */
	public void setString(String query) {
		if (query == null) {
			return;
		}

		// Lowercased here because filterCached matches against lowercased keys and values without
		// lowercasing the query itself.
		query = query.toLowerCase();
		String oldKeyword = keyword;
		keyword = query;

		pendingShow = true;
		// The old keyword is passed as the previous text, so runSearch can tell typing, deleting
		// and a new query apart.
		startSuggestSearch(query, oldKeyword);
	}
}
