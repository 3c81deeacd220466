/*
 * Downloads a page into its view cache file while holding an ExclusiveKeyLock key. It returns the
 * file path on success and "" on any failure, including when the key is already held.
 */
package cn.elvetro.manga.cache;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.util.ExclusiveKeyLock;
import cn.elvetro.manga.util.HttpDownloader;

class PageLoader extends ExclusiveKeyLock<String> {
	private UrlCache mCache = null;
 
	public String loadPage(int bookId, int chapterId,
			PageSource thePage, boolean bInsert, String[] thePagebak,ChapterIndex.StreamUrl[] theStreams, int theFlag,
			HttpDownloader.ProgressListener listener) {
		//从网络加载页
		return resolvePagePath(bookId, chapterId, thePage, bInsert,thePagebak,theStreams, theFlag, listener);
	}

	/**
	 * A second call does nothing, because the cache is set to null after closing.
	 */
	public void close() {
		if (mCache != null) {
			mCache.close();
			mCache = null;
		}
	}
	public String resolvePagePath(int bookId, int chapterId,
			PageSource pageSource, boolean localOnly,	String[] pagebak,ChapterIndex.StreamUrl[] streams, int offsetFlag,
			HttpDownloader.ProgressListener listener) {
		//从网络下载页
		String orign = pageSource != null && !pageSource.url.equals("") ? pageSource.url : "";

		if (!orign.equals("")) {
			String lockKey = String.format("", bookId, chapterId, orign, offsetFlag);
			// Failing to get the lock returns "" at once, so the caller sees a miss instead of
			// waiting for the other download.
			if (!acquireLock(lockKey))
				return "";
			String destPath = AppPaths.getViewFilePath(bookId, chapterId, orign, offsetFlag);
			int errorId = PageSourceLoader.loadFromSources(bookId, chapterId, destPath, pageSource, pagebak, listener);
			releaseLock(lockKey);
			// 1 和 0 表示下载成功
			if (errorId == 1 || errorId == 0)
				return destPath;
			else
				return "";
		}
		return "";
	}
}
