/*
 * LRU cache of LocalPageSource objects keyed by path; evicted or cleared sources are closed.
 */
package cn.elvetro.manga.cache;

class SourceCache extends LruCache {
  public SourceCache(int capacity) {
    super(capacity);
  }

  protected void releaseSource(LocalPageSource source) {
    if (source != null) {
      source.close();
    }
  }

  protected boolean matchesPath(LocalPageSource source, String path) {
    if (source == null) {
      return false;
    }
    String cachedPath = source.getPath();
    // One trailing slash is removed and case is ignored, so "/a/B/" matches "/a/b".
    if (cachedPath.endsWith("/")) {
      cachedPath = cachedPath.substring(0, cachedPath.length() - 1).toLowerCase();
    }
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1).toLowerCase();
    }
    return cachedPath.equalsIgnoreCase(path);
  }

  @Override
  protected boolean matches(Object entry, Object key) {
    return matchesPath((LocalPageSource) entry, (String) key);
  }

  @Override
  protected void evict(Object entry) {
    releaseSource((LocalPageSource) entry);
  }
}
