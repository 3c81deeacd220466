package cn.elvetro.manga.logic;

import android.content.Context;

/**
 * Opens a manga's detail screen from a list, with the source (refer) it was opened from.
 */
public class MangaLauncher {

	/**
	 * type is the manga's kind as the list knows it; the detail screen serves every kind.
	 */
	public static void openManga(Context context, int type, int mid, int refer, String referParam) {
		openMangaDetail(context, mid, refer, referParam);
	}

	public static void openMangaDetail(Context context, int mid, int refer, String referParam) {
		ActivityLauncher.openMangaDetail(context, mid, refer, referParam);
	}
}
