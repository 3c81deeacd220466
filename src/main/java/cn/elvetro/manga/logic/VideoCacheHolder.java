/*
 * Builds one shared HttpProxyCacheServer on first use. When a video directory is set, the cache is
 * capped at 512 MB. init must run first, because the server is built with the stored context.
 */
package cn.elvetro.manga.logic;

import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;

import java.io.File;

public class VideoCacheHolder {

	private static HttpProxyCacheServer proxy = null;
	private static Context appContext;

	public static HttpProxyCacheServer getProxy() {
		if (proxy == null) {
			String cachePath = AppPaths.getVideoDir();
			if (cachePath != null && cachePath.length() > 0) {
				// 512L keeps the product a long: 536,870,912 bytes.
				proxy = new HttpProxyCacheServer.Builder(appContext).cacheDirectory(new File(cachePath)).maxCacheSize(512L * 1024 * 1024).build();
			} else {
				proxy = new HttpProxyCacheServer(appContext);
			}
		}
		return proxy;
	}

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}
}
