/*
 * Resolves a chapter of one manga to its ResourceInfo. getChapterResult first loads the manga's
 * chapter order, from a downloaded or cached chaporder.dat file or else from the API, and checks
 * that the chapter is listed. It then serves the resource from a 50-entry LruMap shared by all
 * loaders, or downloads it and tries the other known hosts when the current one fails.
 * getPrevChapterId and isFirstChapter read the same loaded order, so they give -1 or false until
 * getChapterResult has run.
 */
package cn.elvetro.manga.logic;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import cn.elvetro.manga.util.HttpDownloader;
import cn.elvetro.manga.util.Md5Util;

public class ChapterResourceLoader {

	/**
	 * Static, so all loaders share it; every access synchronizes on the map itself.
	 */
	private static final LruMap<String, ResourceInfo> resourceCache = new LruMap<String, ResourceInfo>(50);

	private int mangaId;
	private MangaDetail chapterOrder;

	public ChapterResourceLoader(int mangaId) {
		this.mangaId = mangaId;
	}

	private ResourceInfo fetchResource(int mangaId, int chapterId) {
		String strUrl = buildResourceUrl(mangaId, chapterId);
		InputStream in = HttpDownloader.openStream(strUrl);

		// 尝试切换域名
		if (in == null && NetworkState.getInstance().getNetworkType() != NetworkState.NETWORK_NONE) {
			// Runs only when the first attempt failed while some network is available. Each other
			// host in AppPaths.mmUrls is made current in turn and the URL rebuilt, stopping at the
			// first that opens; the last host switched to stays current in AppPaths.
			String mmHostCurr = AppPaths.getMmUrl();
			for (String MMHost : AppPaths.mmUrls) {
				if (MMHost.equals(mmHostCurr))
					continue;
				AppPaths.setMmHost(MMHost); // 切换到其他域名
				strUrl = buildResourceUrl(mangaId, chapterId);
				in = HttpDownloader.openStream(strUrl);
				if (in != null) {
					break;
				}
			}
		}

		if (in != null) {
			in = new BufferedInputStream(in);
		}

		// parse returns null for a null stream, so a failure on every host gives null.
		ResourceInfo ret = ResourceInfo.parse(mangaId, chapterId, in);
		return ret;
	}

	private String buildResourceUrl(int mangaId, int chapterId) {
		String indexVer = "ao";
		int appId = AppVersion.getVersionCode();
		// Fills the host's format string with the manga id, the chapter id, the lowercase MD5 of
		// both ids joined with a fixed text, the index version and the app version code.
		String strUrl = String.format(AppPaths.getMmUrlFormat(), mangaId,
				chapterId, Md5Util.md5(String.format("%d,%d,%s", mangaId, chapterId, "buka index error")).toLowerCase(), indexVer, appId);
		return strUrl;
	}

	/**
	 * status is 0 once a resource is found and 1 otherwise.
	 */
	public class ChapterResult {
		public int status;
		public MangaDetail.Link chapter;
		public ResourceInfo resource;
	}

	// 返回值：chapter == null，无法获取章节列表
	// chapter != null, resource == null, 无法获取章节内容
	// chapter != null, resource != null, 获取章节内容成功
	public ChapterResult getChapterResult(int chapterId) {
		loadChapterOrder(mangaId);
		
		ChapterResult result = new ChapterResult();
		result.status = 1;

		if (chapterOrder == null || chapterOrder.links == null) {
			return result;
		}

		for (MangaDetail.Link data : chapterOrder.links) {
			if (data.chapterId == chapterId) {
				result.chapter = data;
				break;
			}
		}

		if (result.chapter == null) {
			return result;
		}
		
		// For manga 12 and chapter 345 the key is "12 - 345".
		String key = String.format(Locale.getDefault(), "%d - %d", mangaId, chapterId);
		synchronized (resourceCache) {
			if (resourceCache.containsKey(key)) {
				result.status = 0;
				result.resource = resourceCache.get(key);
				return result;
			}
		}

		// The download runs outside the lock. A failed fetch is not cached, so a later call tries
		// again.
		result.resource = fetchResource(mangaId, chapterId);
		if (result.resource == null) {
			return result;
		} else {
			result.status = 0;
			synchronized (resourceCache) {
				resourceCache.put(key, result.resource);
			}
		}

		return result;
	}

	public int getPrevChapterId(int chapterId) {
		if (chapterOrder == null || chapterOrder.links == null) {
			return -1;
		}
		
		// Starts at 1 because the first chapter has no predecessor. With links [10, 11, 12],
		// chapter 12 gives 11, while 10 or an unlisted id gives -1.
		for (int i = 1; i < chapterOrder.links.length; i++) {
			if (chapterOrder.links[i].chapterId == chapterId) {
				return chapterOrder.links[i - 1].chapterId;
			}
		}

		return -1;
	}


	public boolean isFirstChapter(int chapterId) {
		if (chapterOrder == null || chapterOrder.links == null || chapterOrder.links.length == 0) {
			return false;
		}
		if (chapterOrder.links[0].chapterId == chapterId) {
			return true;
		}
		return false;
	}


	/**
	 * Loads only while no order with links is held, so the first successful load is reused for the
	 * rest of the loader's life.
	 */
	private void loadChapterOrder(int mangaId) {
		// 先尝试从本地缓存读取章节顺序
		if (chapterOrder == null || chapterOrder.links == null) {
			String mangaDir = AppPaths.getDownloadDirById(mangaId);
			if (mangaDir != null && mangaDir.length() > 0) {
				String strDstPath = mangaDir + "chaporder.dat";
				File f = new File(strDstPath);
				// A file in the download directory takes precedence over one in the cache
				// directory.
				if (!f.exists()) {
					strDstPath = String.format("%s%s", AppPaths.getCacheDirById(mangaId), "chaporder.dat");
					f = new File(strDstPath);
				}
				if (f.exists()) {
					chapterOrder = MangaDetail.loadFromFile(f.getPath());
				}
			}
		}
		if (chapterOrder == null || chapterOrder.links == null) {
			// 从网络获取
			ApiClient con = new ApiClient();
			// Passes a logged-in user's province, or null for a guest.
			chapterOrder = con.getMangaDetailSimple(mangaId, "",
					UserSession.getInstance().isLoggedIn() ? UserSession.getInstance().getUserInfo().getProvince() : null);
			if (chapterOrder != null && chapterOrder.links != null) {
				// A successful network result is saved so later loads can read it from a file.
				MangaDetail.saveChapterOrder(mangaId, false, chapterOrder);
			}
		}
	}

}
