package cn.elvetro.manga.cache;

public class OrderCache extends LruCache {

	public OrderCache(int maxEntries) {
		super(maxEntries);
	}

	@Override
	public void clear() {
		super.clear();
	}

	/**
	 * Cached entries must be ChapterOrder and lookup keys OrderKey, matched by chapter id.
	 */
	@Override
	protected boolean matches(Object a, Object b) {
		return idsMatch((ChapterOrder)a, (OrderKey)b);
	}
	
	protected boolean idsMatch(ChapterOrder a, OrderKey b) {
		return a.chapterId == b.index;
	}
}
