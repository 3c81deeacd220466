/*
 * A map kept in access order that drops its least recently used entry once its size exceeds the
 * limit.
 */
package cn.elvetro.manga.logic;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruMap<K,V> extends LinkedHashMap<K, V> {
	private int maxSize;
	
	public LruMap(int size) {
		super(16, 0.75f, true);
		maxSize = size;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return (size() > maxSize);
	}
}
