/*
 * Pairs a SharedMemoryFile with the key StreamCache matches on.
 */
package cn.elvetro.manga.cache;

import cn.elvetro.manga.util.SharedMemoryFile;

class StreamEntry {
	public SharedMemoryFile stream;
	public String key;
};
