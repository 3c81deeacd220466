package cn.elvetro.manga.cache;

import cn.elvetro.manga.util.IntPoint;

/**
 * A run of pages that PageStoreLoader serves by position. getSize() names the store type (1 strip,
 * 2 image clips, 3 archives of a folder, 4 one local chapter); a PageRef is accepted by the store
 * whose type equals its index. getLoadTask gives the loaded positions; getSaveTask and
 * getCleanTask extend them with the next or previous chapter (null when there is none).
 */
public interface PageStore {

	/**
	 * Names a page for a store: index is the store type. Each store extends it with its own ids.
	 */
	public static class PageRef {
		public int index;
	}

	PageResult getPage(int pos);

	PageState getPageRef(PageRef page);

	void clear();

	void load(NetworkCheck primaryListener, NetworkCheck preloadListener, ProgressListener listener);

	void rename(String key, String value);

	int getSize();

	PageRef getPageRefAt(int pos);

	IntPoint getLoadTask();

	IntPoint getSaveTask();

	IntPoint getCleanTask();

	void prefetch(int pos);
}
