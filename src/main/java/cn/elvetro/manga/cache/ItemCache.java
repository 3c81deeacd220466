/*
 * An LruCache of ChapterIndex objects looked up by ChapterIndexKey; a cached index matches when
 * its comic id, chapter id and lastIndex equal the key's first, second and third.
 */
package cn.elvetro.manga.cache;

public class ItemCache extends LruCache
{
	public ItemCache(int maxSize){
		super(maxSize);
	}
	
	@Override
	public void clear(){
		super.clear();
	}
	
	/**
	 * Casts to the typed overload, so items or keys of other types throw ClassCastException.
	 */
	@Override
	protected boolean matches(Object item, Object key) {
		return matches((ChapterIndex)item, (ChapterIndexKey) key);
	}

	protected boolean matches(ChapterIndex item, ChapterIndexKey chapterId){
		return item.comicId == chapterId.first && item.chapterId == chapterId.second && item.lastIndex == chapterId.third;
	}
}
