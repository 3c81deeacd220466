/*
 * LRU list of CachedImage paths looked up by volume and page; clear only defers to the base class.
 */
package cn.elvetro.manga.cache;

public class ImageCache extends LruCache<CachedImage, ImageKey> {
  protected ImageCache(int capacity) {
    super(capacity);
  }

  @Override
  public void clear() {
    super.clear();
  }

  protected boolean sameKey(CachedImage entry, ImageKey key) {
    return entry.volume == key.volume && entry.page == key.page;
  }

  @Override
  protected boolean matches(CachedImage entry, ImageKey key) {
    return sameKey(entry, key);
  }
}
