/*
 * Downloads a chapter's pictures into its download picture directory. downloadChapter fetches the
 * chapter index through downloadWithRetry and parses it with CacheReader into pages and server
 * URLs. It then walks the pages from startIndex, copying each one from the mode's local cache when
 * possible and otherwise loading it from the servers. The listener receives per-page progress and
 * measured speed, and can stop the run by returning false. Result codes are 0 for done, 1 for no
 * directory, 3 for no usable index, 4 for a failed or out-of-directory page, and 5 for a stop by
 * the listener.
 */
package cn.elvetro.manga.service;

import cn.elvetro.manga.cache.CacheReader;
import cn.elvetro.manga.cache.ChapterPages;
import cn.elvetro.manga.cache.PageSource;
import cn.elvetro.manga.cache.PageSourceLoader;
import cn.elvetro.manga.util.HttpDownloader;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.Md5Util;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.AppVersion;
import cn.elvetro.manga.logic.NetworkState;
import cn.elvetro.manga.logic.DefaultsHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterDownloader {
	

	public static int downloadChapter(int bookId, int chapterId, long startIndex, ChapterDownloadListener listener, HttpDownloader.ProgressListener progListener,
			int mode) {
		int result = -1;
		do {
			String chapterPath = AppPaths.getDownloadPicDir(bookId, chapterId);
			if (chapterPath.equals("")) {
				result = 1;
				break;
			}
			int status = ChapterDownloader.downloadWithRetry(bookId, chapterId, chapterPath + "index2.dat", mode);
			
			ChapterPages chapterPages = null;
			if(status == 0) {
				chapterPages = CacheReader.load(bookId, chapterId, chapterPath + "index2.dat");
			}
			
			if(chapterPages == null || chapterPages.pages == null || chapterPages.pages.length < 1) {
				result = 3;
				break;
			}
			
			PageSource[] pages = chapterPages.pages;
			String[] servers = chapterPages.urls;
			int picCount = pages.length;
			// A negative startIndex starts at page 0.
			int startPic = (int) Math.max(0, startIndex);
			if (listener != null) {
				// This first report gives 0 of picCount with the index download status, so the
				// listener can stop the run before any page is fetched.
				if (!listener.onChunk(bookId, chapterId, 0, picCount, 1, status, true)) {
					result = 5;
					break;
				}
			}
			boolean needWait = true;
			for (int i = startPic; i < picCount; i++) {
				needWait = true;
				String filePath = chapterPath + pages[i].url + ".view";
				// Page names come from the downloaded index, and the canonical-path check keeps a
				// name such as ../x from writing outside chapterPath. Such a page ends the run
				// with 4.
				if (!isInsideDir(chapterPath, filePath)) {
					return 4;
				}
				String localPath = String.format("%s%s.view", 
						AppPaths.getCacheDirByIds(bookId, chapterId, mode),
						pages[i].url);
				
				if (!copyFile(localPath, filePath)) {
					// A page missing from the local cache is loaded at most twice, and statuses 0,
					// 1 and 5 end the retries. Speed is bytes divided by milliseconds, times 1000:
					// 200000 bytes in 400 ms reports 500000 bytes per second.
					for (int j = 0; j < 2; j++) {
						long start = System.currentTimeMillis();
						status = PageSourceLoader.loadFromSources(bookId, chapterId, filePath, pages[i], servers, progListener);
						long end = System.currentTimeMillis();
						if(status == 0){
							final File f = new File(filePath);
							if(f.exists() && listener != null){
								long dt = Math.max(1, end - start);
								listener.onSpeed(bookId, chapterId, (long) ((float) f.length() / dt * 1000.0)); 
							}
						}
						if (status == 1 || status == 0 ||status == 5) {
							needWait = true;
							break;
						}
					}
				} else {
					needWait = false;
					status = 0;
				}

				// Only 0 and 1 count as success, so a status 5 from the loader also ends the run
				// with 4.
				if (status == 0 || status == 1) {

				} else {
					return 4;
				}
				if (listener != null) {
					// i + 1 is reported as the number of pages done so far.
					if (!listener.onChunk(bookId, chapterId, i + 1, picCount, 1, status, true)) {
						return 5;
					}
				}
				
				if (needWait) {
					waitRetryDelay();
				}
			}
			result = 0;
		} while (false);
		
		
		return result;
	}
	
	/**
	 * Other index hosts are tried only with a network and only after status 2 or 3.
	 * setIndexHost leaves the last host tried in effect for later calls. Returns only 0 or 3.
	 */
	public static int downloadWithRetry(int bookId, int chapterId, String filePath, int mode) {
	      // The fallback walks AppPaths.indexUrls in order, skips the host that was current before
	      // the loop, and stops at the first host that yields 0 or 1.
	      int status = ChapterDownloader.verifyChecksum(ChapterDownloader.buildIndexUrl(bookId, chapterId, mode), filePath);
	      if(status != 0 && status != 1 && NetworkState.getInstance().getNetworkType() != 0
	            && (status == 2 || status == 3)) {
	         String next = AppPaths.getServerHost();
	         for(String host : AppPaths.indexUrls) {
	            if(!host.equals(next)) {
	               AppPaths.setIndexHost(host);
	               status = ChapterDownloader.verifyChecksum(ChapterDownloader.buildIndexUrl(bookId, chapterId, mode), filePath);
	               if(status == 0 || status == 1) {
	                  break;
	               }
	            }
	         }
	      }

	      if(status != 0 && status != 1) {
	         return 3;
	      }
	      
	      return 0;
	   }
	
	/**
	 * Downloads url to filePath, and makes one more attempt after status 2 or 3 when a network is
	 * present. Any other status is returned unchanged.
	 */
	public static int verifyChecksum(String url, String filePath) {
	      int status = HttpDownloader.downloadWithHeaders(url, filePath, true, null);
	      if(status != 0 && status != 1 && NetworkState.getInstance().getNetworkType() != 0
	            && (status == 2 || status == 3)) {
	         status = HttpDownloader.downloadWithHeaders(url, filePath, true, null);
	      }
	      
	      return status;
	   }
	
	/**
	 * Fills the server URL format with, in order, the book id, the chapter id, the lower-case MD5
	 * of a string built from both ids, two fixed values, mode and the app version code, so the
	 * format must take its arguments in that order.
	 */
	private static String buildIndexUrl(int bookId, int chapterId, int mode) {
	      return String.format(AppPaths.getServerUrlFormat(), new Object[]{Integer.valueOf(bookId), Integer.valueOf(chapterId), Md5Util.md5(String.format("%d,%d,%s", new Object[]{Integer.valueOf(bookId), Integer.valueOf(chapterId), "buka index error"})).toLowerCase(), "ad", Integer.valueOf(-1), Integer.valueOf(mode), Integer.valueOf(AppVersion.getVersionCode())});
	   }
	
	/**
	 * Canonical paths resolve .. and symbolic links. The separator appended to base keeps a
	 * sibling such as pics2 from matching a base of pics. Any IOException counts as outside.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private static void waitRetryDelay() {
		try {
			Thread.sleep(DefaultsHolder.getInstance().defaultValue);
		} catch (InterruptedException e) {
		}
	}

	public static String[] readPicList(String filePath) {
		String jsonText = FileUtils.readFileText(filePath);
		return parsePics(jsonText);
	}

	/**
	 * Returns true only after the whole source has been copied. The input is opened before the
	 * output, so a missing source returns false without creating the target. If
	 * ensureParentDirExists fails, nothing is opened.
	 */
	public static boolean copyFile(String localFilePath, String filePath) {
		boolean result = false;
		if (FileUtils.ensureParentDirExists(filePath)) {
			FileInputStream input = null;
			FileOutputStream output = null;
			try {
				input = new FileInputStream(localFilePath);
				output = new FileOutputStream(filePath);
				byte[] buff = new byte[1024];
				int nLen = 0;
				while ((nLen = input.read(buff)) != -1) {
					output.write(buff, 0, nLen);
				}

				result = true;
			} catch (FileNotFoundException e) {

			} catch (IOException e) {

			} finally {
				try {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
				} catch (IOException ex) {

				}
			}
		}
		return result;
	}

	/**
	 * Expects an object with a pics array of strings. Empty text gives null, and so does any JSON
	 * error, including a missing pics key.
	 */
	public static String[] parsePics(String jsonText) {
		String[] pics = null;
		if (!jsonText.equals("")) {
			try {
				JSONObject obj = new JSONObject(jsonText);
				JSONArray picArr = obj.getJSONArray("pics");
				int size = picArr.length();
				pics = new String[size];
				for (int i = 0; i < size; ++i) {
					pics[i] = picArr.getString(i);
				}
			} catch (JSONException e) {
				pics = null;
			}
		}

		return pics;
	}
}
