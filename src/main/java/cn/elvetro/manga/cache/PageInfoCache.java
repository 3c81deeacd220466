/*
 * LRU holder for decoded pages, found by a Bounds whose left, top and right equal a page's
 * offsetX, offsetY and rotation.
 */
package cn.elvetro.manga.cache;

public class PageInfoCache extends LruCache
{
	public PageInfoCache(int capacity)
	{
		super(capacity);
	}
	@Override
	public void clear()
	{
		super.clear();
	}
	
	public void put(DecodedPage itemFrame){
		super.put(itemFrame);
	}

	@Override
	public void put(Object item)
	{
		put((DecodedPage)item);
	}
	
	@Override
	protected boolean matches(Object item, Object mask)
	{
		return sameKey((DecodedPage)item, (Bounds)mask);
	}

	@Override
	protected void evict(Object item)
	{
		onRemove((DecodedPage)item);
	}

	protected boolean sameKey(DecodedPage itemFrame,Bounds mask){
		return itemFrame.offsetX == mask.left && itemFrame.offsetY == mask.top && itemFrame.rotation == mask.right;
	}
	
	/**
	 * Eviction hook, empty here; a subclass can override it to act on a dropped page.
	 */
	protected void onRemove(DecodedPage itemFrame)
	{

	}
};
