package cn.elvetro.manga.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import cn.elvetro.manga.logic.AppPaths;

/**
 * The app's page cache on external storage: it moved from the visible cache folder to the hidden
 * one, which must exist and stay out of the media scanner.
 */
public class CacheHelper {

	/** The cache lives on external storage, which must be mounted. */
	public static boolean isCacheAvailable() {
		return AppPaths.isSdcardMounted();
	}

	/** An old visible cache folder is still there and the hidden one is not yet. */
	public static boolean isMigrationNeeded() {
		File oldDir = new File(AppPaths.getCacheDir());
		return oldDir.isDirectory() && !new File(AppPaths.getDotCacheDir()).exists();
	}

	/** Moves the old visible cache folder to the hidden one. */
	public static boolean migrate(Context context) {
		return new File(AppPaths.getCacheDir()).renameTo(new File(AppPaths.getDotCacheDir()));
	}

	/** Makes the hidden cache folder when storage is there. */
	public static void init(Context context) {
		if (isCacheAvailable()) {
			new File(AppPaths.getDotCacheDir()).mkdirs();
		}
	}

	/** Keeps the cached pictures out of the gallery: a .nomedia file in the cache folder. */
	public static void refresh(Context context) {
		File dir = new File(AppPaths.getDotCacheDir());
		if (dir.isDirectory()) {
			File noMedia = new File(dir, ".nomedia");
			if (!noMedia.exists()) {
				try {
					noMedia.createNewFile();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Without the cache the in-app web view can't keep pages, so outside pages go to the browser. */
	public static boolean shouldOpenInBrowser() {
		return !isCacheAvailable();
	}
}
