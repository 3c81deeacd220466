/*
 * Package-private callbacks reporting page selection, chapter details, loading state changes and
 * error flags.
 */
package cn.elvetro.manga.ui;

interface ReaderCallback {
	abstract void onPageSelected(int position);
	abstract void onChapterInfo(int pageCount, int chapterId, String url, String chapterName);
	abstract void onLoadingChanged(int position, boolean loading);
	abstract void onError(int errorFlag);
}
