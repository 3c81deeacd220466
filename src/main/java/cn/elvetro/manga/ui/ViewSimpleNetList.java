/*
 * A network list that passes its page request, its result parsing and its loaded-data step each to
 * a RequestCallback.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;

import cn.elvetro.manga.logic.PageInfo;

public class ViewSimpleNetList extends ViewNetListBase {
	
	public static interface RequestCallback {
		public void onRequest(Object data);
		public Object getItemAt(int position);
		public PageInfo toNetListData(Object result);
	}
	
	/**
	 * Null until setRequestCallback is called; while it is unset, requestPage and parseResult
	 * return null and onDataLoaded does nothing.
	 */
	private RequestCallback requestCallback;

	public ViewSimpleNetList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ViewSimpleNetList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ViewSimpleNetList(Context context) {
		super(context);
	}
	
	@Override
	public void initList(BaseAdapter adapter) {
		super.initList(adapter);
		
		// Dividers are removed after the base class has set up the list.
		getListView().setDivider(null);
	}
	
	public void setRequestCallback(RequestCallback requestCallback) {
		this.requestCallback = requestCallback;
	}
	
	@Override
	protected Object requestPage(int page) {
		Object result = null;
		if (requestCallback != null) {
			// The page number is passed to getItemAt as its position, and whatever that returns
			// becomes the page result.
			result = requestCallback.getItemAt(page);
		}
		
		return result;
	}

	@Override
	protected PageInfo parseResult(Object result) {
		PageInfo pageInfo = null;
		if (requestCallback != null) {
			// The raw result from requestPage is turned into paging information by the callback.
			pageInfo = requestCallback.toNetListData(result);
		}
		
		return pageInfo;
	}
	
	@Override
	protected void onDataLoaded(Object data) {
		if (requestCallback != null) {
			requestCallback.onRequest(data);
		}
	}
}
