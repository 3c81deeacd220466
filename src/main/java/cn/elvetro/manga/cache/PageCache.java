/*
 * Turns a chapter entry into a decoded page bitmap. It looks in the chapter archive first, then in
 * local files, and downloads through PageLoader only when the caller's NetworkCheck allows it.
 * isPageReady and getPageInfo read the entry kind from the ChapterIndex: kind 1 goes through the
 * archive and file-path lookup here, and kind 2 goes through PageFileCache. One shared instance
 * owns the loader, the one-item PageInfoCache and the listener passed to downloads, and release
 * frees the first two.
 */
package cn.elvetro.manga.cache;

import android.text.TextUtils;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.DownloadInfoDao;
import cn.elvetro.manga.logic.ReportErrorListener;
import cn.elvetro.manga.util.BitmapDecoder;
import cn.elvetro.manga.util.DecodedBitmap;
import cn.elvetro.manga.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PageCache {
	PageLoader pageLoader;
	PageInfoCache memoryCache;
	ReportErrorListener cache;
		
	/**
	 * Created eagerly when the class loads; the constructor is private, so every caller shares
	 * this loader and cache.
	 */
	private static PageCache instance = new PageCache();

	public static PageCache getInstance() {
		return instance;
	}
	
	/**
	 * Returns null rather than throwing when the index is missing, has no page array, or entry is
	 * outside 0 to length-1.
	 */
	private static PageSource getPageUrl(int bookId, int chapterId, int entry, int offsetFlag,NetworkCheck cancelable) {
		ChapterIndex page = ChapterPageLoader.getInstance().getPage(bookId,
				chapterId,offsetFlag,cancelable);

		PageSource pageSource = page != null && page.pages != null && entry >= 0
				&& entry < page.pages.length ? page.pages[entry] : null;
		return pageSource;
	}

	/**
	 * Tries the download folder, then the library's offline path, then the view cache file, and
	 * returns the first that has content; "" means a miss. It downloads only when cancelable is
	 * non-null, localOnly is false and the network is allowed, so localOnly callers never reach
	 * the network.
	 */
	private String getCacheFilePath(int bookId, int chapterId,
			PageSource pageSource, boolean localOnly, boolean bInsert, String[] Paths,ChapterIndex.StreamUrl[] thestreams, int nChapIndex,
			NetworkCheck cancelable) {
		
		String url = pageSource != null && !pageSource.url.equals("") ? pageSource.url
				: "";
		if(url.equals("")) return "";
		//local
		String downloadPath = String.format("%s%s.view",
				AppPaths.getDownloadPicDir(bookId, chapterId), url);
		if (FileUtils.hasContent(downloadPath))
			return downloadPath;
		//offline
		DownloadInfoDao.DownloadInfo di = BookLibrary.getInstance().findByKey(bookId,
				chapterId);
		if(di != null){
			downloadPath = String.format("%s%s.view",di.relaPath,url);
			if (FileUtils.hasContent(downloadPath))
				return downloadPath;
		}
		String filePath = AppPaths.getViewFilePath(bookId, chapterId,url, nChapIndex);
		if (FileUtils.hasContent(filePath))
			return filePath;
		
		if (cancelable == null || localOnly || !cancelable.isNetworkAllowed())
			return "";
				
		return pageLoader.loadPage(bookId, chapterId, pageSource, bInsert, Paths,thestreams,
				nChapIndex, cache);
	}

	private static String[] getPageUrls(int bookId, int chapterId, int pageIndex,NetworkCheck cancelable) {
		ChapterIndex page = ChapterPageLoader.getInstance().getPage(bookId,
				chapterId,pageIndex,cancelable);
		return page == null ? null : page.resourceBackups;
	}
	
	/**
	 * Same lookup as getPageBitmap but without decoding: an archive hit counts as present,
	 * otherwise any non-empty path from getCacheFilePath, which may itself download.
	 */
	private boolean hasPageCacheInternal(int bookId, int chapterId, int entry,int offsetFlag,
			boolean localOnly,boolean bInsert,NetworkCheck cancelable) {
		
		ChapterIndex page = ChapterPageLoader.getInstance().getPage(bookId,
				chapterId,offsetFlag,cancelable);
		ChapterIndex.StreamUrl[] streams = page != null ? page.streams : null;
		PageSource pageSource = getPageUrl(bookId, chapterId, entry, offsetFlag, cancelable);
		String[] bakurl = getPageUrls(bookId, chapterId, offsetFlag, cancelable);
		if (pageSource == null)
			return false;

		String url = pageSource.url;
		
		if (url.equals(""))
			return false;

		if (ArchiveManager.getInstance().hasEntry(bookId, chapterId, url))
			return true;
		String destPath = getCacheFilePath(bookId, chapterId, pageSource,
				localOnly, bInsert, bakurl, streams, offsetFlag, cancelable);
		return !destPath.equals("");
	}

	private DecodedBitmap getPageBitmap(int bookId, int chapterId, int entry,int offsetFlag,
			boolean localOnly,boolean bInsert,NetworkCheck cancelable) {
		DecodedBitmap bitmap = null;
		ChapterIndex.StreamUrl[] streams = null;
		ChapterIndex page = ChapterPageLoader.getInstance().getPage(bookId,
				chapterId,offsetFlag,cancelable);
		if (page != null)
			streams = page.streams;
		PageSource pageSource = getPageUrl(bookId, chapterId, entry, offsetFlag,cancelable);
		String[] bakurl = getPageUrls(bookId, chapterId, offsetFlag, cancelable);
		if (pageSource == null)
			return null;

		String url = pageSource.url;
		
		// Archive entries take precedence over every file location, and the stream is closed
		// whether or not decoding succeeded.
		InputStream is = ArchiveManager.getInstance().openEntry(bookId, chapterId, url);
		if (is != null) {
			bitmap = BitmapDecoder.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {

			}
		}

		if (bitmap == null) {
			//retry ...
			for (int i = 0; i < 2; ++i) {
				// get page file path from cache
				String destPath = getCacheFilePath(bookId, chapterId,
						pageSource, localOnly, bInsert, bakurl,streams,	offsetFlag, cancelable);
				if (!TextUtils.isEmpty(destPath)) {
					bitmap = BitmapDecoder.decodeFile(destPath);
					if (bitmap != null)
						break;
					FileUtils.deletePath(destPath);
				}
			}
		}
		return bitmap;
	}
	
	private PageCache() {
		cache = new ReportErrorListener();		
		memoryCache = new PageInfoCache(1);
		pageLoader = new PageLoader();		
	}
	
	public boolean isPageReady(int bookId, int chapterId, int entry,int mKind, boolean localOnly, boolean bInsert,NetworkCheck cancelable){
		ChapterIndex page = ChapterPageLoader.getInstance().getPage(bookId,
				chapterId,mKind,cancelable);
		if(page == null) return false;
		int type = page.getEntryKind(entry);
		int index = page.getEntryIndex(entry);
		// Kind 1 is checked through the archive and file path, while kind 2 is ready only when
		// PageFileCache returns a file; any other kind gives false.
		if(type == 1){
			return hasPageCacheInternal(bookId, chapterId, index,mKind, localOnly, bInsert,cancelable);
		}else if(type == 2){
			File mGifFile = PageFileCache.getInstance().getCachedFile(bookId, chapterId,index,mKind,localOnly, cancelable);
			return mGifFile != null;
		}
		return false;
	}
	 
	public DecodedPage getPageInfo(int bookId, int chapterId, int entry,int mKind, boolean localOnly, boolean bInsert,NetworkCheck cancelable){
		ChapterIndex page = ChapterPageLoader.getInstance().getPage(bookId,
				chapterId,mKind,cancelable);
		if(page == null) return null;
		int type = page.getEntryKind(entry);
		int index = page.getEntryIndex(entry);
		DecodedBitmap bitmap = null;
		int sourceId = 0;
		String label = null;
		if(type == 1){
			bitmap = getPageBitmap(bookId, chapterId, index,mKind, localOnly, bInsert,cancelable);
		}else if(type == 2){
			File mGifFile = PageFileCache.getInstance().getCachedFile(bookId, chapterId,index,mKind,localOnly, cancelable);
			if(mGifFile != null){
				//load bitmap
				bitmap = BitmapDecoder.decodeFile(mGifFile.getAbsolutePath());
			}		
			// Only kind 2 entries read an insert link, whose urlType and referer become sourceId
			// and label; kind 1 pages keep 0 and null.
			ChapterIndex.PageLink mInsert = page.getInsert(index);
			if(mInsert != null){
				sourceId = mInsert.urlType;
				label = mInsert.referer;
			}
		}
		if(bitmap != null){
			DecodedPage itemFrame = new DecodedPage();
			// bookId, chapterId and entry go into offsetX, offsetY and rotation, the fields
			// PageInfoCache.sameKey compares with a Bounds' left, top and right.
			itemFrame.offsetX = bookId;
			itemFrame.offsetY = chapterId;		
			itemFrame.rotation = entry;
			itemFrame.scale = bitmap.scale;
			itemFrame.bitmap = bitmap.bitmap;
			itemFrame.sourceId = sourceId;
			itemFrame.label = label;			
			return itemFrame;
		}
		return null;
	}
	/**
	 * A second call does nothing more on the loader side, because the loader nulls its cache after
	 * closing it.
	 */
	public void release() {
		memoryCache.clear();
		pageLoader.close();
	}
}
