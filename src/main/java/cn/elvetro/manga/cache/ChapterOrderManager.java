/*
 * Singleton that finds a chapter's page order and keeps the last two orders in an OrderCache. A
 * local lookup tries the cache, then a chaporder.dat file under the download folder, then one
 * under the cache folder. If that fails, or when localOnly is false, it asks the API, but only if
 * the NetworkCheck allows it, and saves what it gets. getNextPage and getPrevPage ask locally
 * first and go to the network when a local order has no neighbour.
 */
package cn.elvetro.manga.cache;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.MangaDetail;
import cn.elvetro.manga.logic.UserSession;

import java.io.File;

public class ChapterOrderManager {
	private OrderCache cache;
	
	private ChapterOrderManager() {
		cache = new OrderCache(2);
	}
	
	private static ChapterOrderManager instance = new ChapterOrderManager();
	public static ChapterOrderManager getInstance() {
		return instance;
	}
	
	public int getNextPage(int chapterId, int pageId, NetworkCheck check) {
		ChapterOrder order = getChapterOrder(chapterId, check, true);
		if (order == null)
			return 0;

		int page = order.nextPageId(pageId);
		// A local file may list fewer pages than the server, so a 0 from a local order triggers
		// one network lookup; a 0 from a network order is final.
		if (page == 0 && order.isLocal) {
			order = getChapterOrder(chapterId, check, false);
			if (order == null)
				return 0;
		}
		return order.nextPageId(pageId);
	}
	
	public ChapterOrder getChapterOrder(int chapterId, NetworkCheck check, boolean localOnly) {
		ChapterOrder result = null;
		
		if (localOnly) {
			result = (ChapterOrder)cache.get(new OrderKey(chapterId));
			if (result != null)
				return result;

			String downPath = AppPaths.getDownloadDirById(chapterId);
			// An empty download path skips both file lookups, including the cache folder.
			if (!downPath.equals("")) {
				String filePath = downPath + "chaporder.dat";
				File file = new File(filePath);
				if (!file.exists()) {
					filePath = String.format("%s%s", 
							AppPaths.getCacheDirById(chapterId), "chaporder.dat");
					file = new File(filePath);
				}
				
				if (file.exists()) {
					MangaDetail detail = MangaDetail.loadFromFile(file.getPath());
					if (detail != null && detail.links != null) {
						result = new ChapterOrder();
						result.isLocal = true;
						result.load(chapterId, detail.links);
						cache.put(result);
						return result;
					}
				}
			}
		}
		
		// The network path runs only when check is non-null and isNetworkAllowed() returns true;
		// otherwise the result is null.
		if (check == null || !check.isNetworkAllowed())
			return null;
		
		ApiClient api = new ApiClient();
		UserSession session = UserSession.getInstance();
		String lastModify = "";
		MangaDetail detail = api.getMangaDetailSimple(chapterId, lastModify, 
				session.isLoggedIn() ? session.getUserInfo().getToken() : null);
		if (detail != null && detail.links != null) {
			result = new ChapterOrder();
			result.load(chapterId, detail.links);
			result.isLocal = false;
			cache.put(result);
			
			// Network results are cached here as remote (isLocal false) and handed to
			// MangaDetail.saveChapterOrder.
			MangaDetail.saveChapterOrder(chapterId, false, detail);
		}
		return result;
	}
	
	public int getPrevPage(int chapterId, int pageId, NetworkCheck check) {
		ChapterOrder order = getChapterOrder(chapterId, check, true);
		if (order == null)
			return 0;

		int page = order.prevPageId(pageId);
		if (page == 0 && order.isLocal) {
			order = getChapterOrder(chapterId, check, false);
			if (order == null)
				return 0;
		}
		return order.prevPageId(pageId);
	}
	
	public void clear() {
		cache.clear();
	}
}
