/*
 * Connection holder that also keeps a string map, emptied under the map's own lock when closed.
 */
package cn.elvetro.manga.cache;

import cn.elvetro.manga.util.HttpConnectionHolder;

import java.util.HashMap;

/**
 * 缓存字符串
 * 
 */
class UrlCache extends HttpConnectionHolder {
	private HashMap<String, String> urls = new HashMap<String, String>();

	private void reset() {
		synchronized (urls) {
			urls.clear();
		}
	}

	@Override
	public void close() {
		super.close();
		reset();
	}
}
