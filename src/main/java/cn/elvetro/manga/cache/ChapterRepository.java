/*
 * Fetches a chapter's index file from the server into a per-chapter cache directory and parses it
 * with CacheReader.loadFile. When the download fails, other hosts in AppPaths.indexUrls can be
 * tried. Switching goes through AppPaths.setIndexHost, so the chosen host stays in effect for
 * later calls. A successful parse also records the current time in a file beside the index.
 */
package cn.elvetro.manga.cache;

import cn.elvetro.manga.logic.AppVersion;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.NetworkState;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.HttpDownloader;
import cn.elvetro.manga.util.Md5Util;

import java.util.HashMap;

class ChapterRepository{
	/**
	 * Maps comic id to site id; when an entry exists, buildUrl appends it as a siteid parameter.
	 */
	private HashMap<Integer, Integer> siteIds = new HashMap<Integer, Integer>();

	/**
	 * Results 0 and 1 count as success; any other result gets exactly one more attempt, whose
	 * result is returned as is.
	 */
	private int probeIndex(String url, String path){
		int result = HttpDownloader.downloadWithHeaders(url, path, false, null);
		if (result == 0 || result == 1) return result;
		
		// 失败时重试一次
		result = HttpDownloader.downloadWithHeaders(url, path, false, null);		
		return result;
	}
	
	/**
	 * The format receives the ids, a lower-cased MD5 hex digest, the offset, the count and the app
	 * version code.
	 */
	private String buildUrl(int comicId, int chapterId, int fromOffset, int readCount){
		String url = String.format(AppPaths.getServerUrlFormat(), comicId, chapterId,
				Md5Util.md5(String.format("", comicId, chapterId, "INDEX_SALT_PLACEHOLDER")).toLowerCase(), "",
				fromOffset, readCount, AppVersion.getVersionCode());
		
		if (this.siteIds.get(comicId) != null){
			url += "&siteid=" + String.valueOf(this.siteIds.get(comicId));
		}
		
		return url;
	}
	
	private ChapterIndex loadChapter(int comicId, int chapterId, int fromOffset, int readCount, boolean allowRetry){
		//构造保存路径
		String cacheDir = AppPaths.getCacheDirByIds(comicId, chapterId, readCount);				
		// An empty directory means there is no cache location, so nothing is fetched.
		if (cacheDir.equals("")) return null;				
		
		String timePath = String.format("", cacheDir, "");
		String indexPath = String.format("", cacheDir, "index2.dat");
		
		String url = buildUrl(comicId, chapterId, fromOffset, readCount);
		
		ChapterIndex chapter = null;
		int result = probeIndex(url, indexPath);
		if (result == 0 || result == 1){
			//读取 index2.dat 缓存
			chapter = CacheReader.loadFile(comicId, chapterId, indexPath);			
		}else{
			//请求失败，尝试备用站点
			if (allowRetry && (NetworkState.getInstance().getNetworkType() != 0)){					
				// Runs only when retry is allowed and the network type is not 0. Hosts equal to
				// the current one are skipped, and the loop stops at the first successful download
				// even if parsing that file then fails.
				String oldSite = AppPaths.getServerHost();
				for (String nextSite : AppPaths.indexUrls) {
					if (nextSite.equals(oldSite)) continue;
					
					AppPaths.setIndexHost(nextSite);					
					url = buildUrl(comicId, chapterId, fromOffset, readCount);							
					result = probeIndex(url, indexPath);
					if (result == 0 || result == 1){
						//读取缓存文件
						chapter = CacheReader.loadFile(comicId, chapterId, indexPath);
						break;
					}
				}
			}
		}
		
		// The timestamp is written only when parsing succeeded, not merely the download.
		if (chapter != null){
			//成功
			FileUtils.writeTextFile(timePath, String.valueOf(System.currentTimeMillis()));
		}
		return chapter;				
	}
	
	public ChapterIndex getChapter(int comicId, int chapterId, int fromOffset, int readCount, boolean allowRetry){
		return loadChapter(comicId, chapterId, fromOffset, readCount, allowRetry);
	}
}
