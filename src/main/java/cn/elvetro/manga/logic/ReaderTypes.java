/*
 * Groups the data types and callbacks that a page reader works with. A PageProvider loads or
 * updates pages with a request id and reports each result through a PageCallback. Pages arrive as
 * a PageItem that holds either a bitmap or a view. PageSlice describes a page's size, with an
 * optional array of tile points.
 */
package cn.elvetro.manga.logic;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import cn.elvetro.manga.cache.PageStore;
import cn.elvetro.manga.util.IntPoint;

public class ReaderTypes {

	public interface PageCallback {
		
	    void onPageLoaded(int index, int pageToLoad, Object loadParam, PageItem page_data, int progress);
	    void onPageError(int index, int pageToLoad);
	}
	
	public interface PageProvider {

		void loadPage(int compareId, Object loadParam, int requestId, PageCallback callback);
		void updatePage(int compareId, boolean forward, int requestId, PageCallback callback);
        void release();
        PageStore.PageRef getPageSource(int index);
        PageSlice getSlice(int offset);
	}
	
	public static class PageItem {
        public int index;
		public int type = 0; //0-bitmap,1-view
		public Bitmap bitmap;
		public View view;
        public Rect rect;
        public String path;
		
		/**
		 * A page is valid only if it has a rect and content matching its type. Type 0 needs a
		 * bitmap and type 1 needs a view; any other type is invalid.
		 */
		public static boolean isValid(PageItem item){
			if(null == item || null == item.rect) return false;
			
			if(item.type == 0) return null != item.bitmap;
			if(item.type == 1) return null != item.view;
			
			return false;
		}
	}
	
	public static class PageSlice {
		public int index = 0;
		public int width;
		public int height;
		public IntPoint[] tiles;
		
		public PageSlice(){}
		public PageSlice(int w, int h) {
			width = w;
			height = h;
		}
		
		public PageSlice(int idx, int w, int h) {
			index = idx;
			width = w;
			height = h;
		}
	}
}
