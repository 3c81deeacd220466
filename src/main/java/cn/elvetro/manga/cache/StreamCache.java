/*
 * LruCache of StreamEntry items matched by exact key, whose eviction closes the entry's
 * SharedMemoryFile.
 */
package cn.elvetro.manga.cache;

class StreamCache extends LruCache {
	protected StreamCache(int capacity) {
		super(capacity);
	}

	protected void closeEntry(StreamEntry entry) {
		entry.stream.close();
	}

	protected boolean matchesKey(StreamEntry item, String mask) {
		return item.key.equals(mask);
	}

	@Override
	protected boolean matches(Object item, Object mask) {
		return matchesKey((StreamEntry) item, (String) mask);
	}

	@Override
	protected void evict(Object item) {
		closeEntry((StreamEntry) item);
	}
};
