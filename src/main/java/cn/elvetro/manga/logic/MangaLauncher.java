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

	/**
	 * Opens what a link of the given type and parameter points at (a manga, a page, a list...).
	 */
	public static void startWithReferJ(Context context, int linkType, String linkParam) {
		LinkLauncher.launch(context, linkType, linkParam, 0, "", "", 0);
	}

	public static void openMangaDetail(Context context, int mid, int refer, String referParam) {
		ActivityLauncher.openMangaDetail(context, mid, refer, referParam);
	}
}
