package cn.elvetro.manga.logic;

import android.content.Context;

import java.io.File;

public class ImageLoaderHolder {

	private static com.a.a.f_2 imageLoader = null;
	private static Context appContext;

	public static com.a.a.f_2 getImageLoader() {
		if (imageLoader == null) {
			String cachePath = AppPaths.getVideoDir();
			if (cachePath != null && cachePath.length() > 0) {
				imageLoader = new com.a.a.f_2.a_2(appContext).a(new File(cachePath)).a(512L * 1024 * 1024).a();
			} else {
				imageLoader = new com.a.a.f_2(appContext);
			}
		}
		return imageLoader;
	}

	public static void initImageLoader(Context context) {
		appContext = context.getApplicationContext();
	}
}
