/*
 * Keeps opened PackHeader books, matching a key's volume against the header's width field and its
 * page against its height field.
 */
package cn.elvetro.manga.cache;

import cn.elvetro.manga.util.PackHeader;

public class IndexCache extends LruCache<PackHeader, IndexKey> {
  protected IndexCache(int capacity) {
    super(capacity);
  }

  @Override
  public void clear() {
    super.clear();
  }

  protected boolean sameKey(PackHeader entry, IndexKey key) {
    return entry.width == key.volume && entry.height == key.page;
  }

  @Override
  protected boolean matches(PackHeader entry, IndexKey key) {
    return sameKey(entry, key);
  }
}
