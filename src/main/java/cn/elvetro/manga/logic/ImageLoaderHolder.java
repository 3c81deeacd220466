package cn.elvetro.manga.logic;

import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;

import java.io.File;

public class ImageLoaderHolder {

	private static HttpProxyCacheServer imageLoader = null;
	private static Context appContext;

	public static HttpProxyCacheServer getImageLoader() {
		if (imageLoader == null) {
			String cachePath = AppPaths.getVideoDir();
			if (cachePath != null && cachePath.length() > 0) {
				imageLoader = new HttpProxyCacheServer.Builder(appContext).cacheDirectory(new File(cachePath)).maxCacheSize(512L * 1024 * 1024).build();
			} else {
				imageLoader = new HttpProxyCacheServer(appContext);
			}
		}
		return imageLoader;
	}

	public static void initImageLoader(Context context) {
		appContext = context.getApplicationContext();
	}
}
