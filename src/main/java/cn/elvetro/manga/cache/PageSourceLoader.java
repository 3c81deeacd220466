/*
 * Downloads one page to a file and returns an integer status. 1 and 0 mean success, 5 stops
 * further attempts, 20 marks content that failed validation, and 2 means nothing was tried. A page
 * with its own source list is fetched from those entries with per-source Referer headers;
 * otherwise each backup base URL is combined with the page url. Each completed download is checked
 * by isValidFile and deleted if it fails.
 */
package cn.elvetro.manga.cache;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.HttpDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class PageSourceLoader {

	public static int loadFromSources(int bookId, int chapterId,
			String destPath, PageSource pageSource, String[] PageBakUrl,
			HttpDownloader.ProgressListener listener) {
		if (pageSource == null || pageSource.url.equals("")) {
			return 2;
		}

		int errorId = 2;
		// Up to two full passes; a success or code 5 ends early, otherwise the last pass's code is
		// returned.
		for (int i = 0; i < 2; ++i) {
			if (pageSource.sources != null && pageSource.sources.size() > 0) {
				errorId = loadFromList(destPath, pageSource.sources, listener);
			} else {
				errorId = loadFromUrls(bookId, chapterId, pageSource.url,
						destPath, PageBakUrl, listener);
			}
			// 1, 0: downloaded; 5: stop retrying
			if (errorId == 1
					|| errorId == 0
					|| errorId == 5) {
				break;
			}
		}
		return errorId;
	}

	private static int loadFromUrls(int bookId, int chapterId,
			String pageSource, String destPath, String[] PageBakUrl,
			HttpDownloader.ProgressListener listener) {

		int errorId = 2;

		if (PageBakUrl == null) {
			return errorId;
		}

		// Returns the code of the last URL tried, so an array of blank entries leaves 2. An
		// invalid download sets 20, which is what comes back if no later URL succeeds.
		for (int i = 0; i < PageBakUrl.length; ++i) {
			String theUrl = PageBakUrl[i];

			if (theUrl.equals(""))
				continue;

			String url = AppPaths.getPicUrl(theUrl, bookId, chapterId,
					pageSource);

			errorId = HttpDownloader.downloadToFile(url, destPath, true,
					listener, null);

			if (errorId == 5) {
				break;
			}
			if (!(errorId == 1 || errorId == 0)) {
				continue;
			}
			if (isValidFile(destPath, 0)) {
				break;
			} else
				FileUtils.deletePath(destPath);
			// the downloaded content is invalid, try again
			errorId = 20;
		}

		return errorId;
	}

	private static int loadFromList(String destPath,
			ArrayList<PageUrl> pageSource,
			HttpDownloader.ProgressListener listener) {

		int errorId = 2;
		for (int i = 0; i < pageSource.size(); ++i) {
			String url = pageSource.get(i).url;
			if (url.equals(""))
				continue;

			errorId = HttpDownloader.downloadToFile(url, destPath, true,
					listener, buildHeaders(pageSource.get(i).referer));

			if (errorId == 5) {
				break;
			}

			if (!(errorId == 1 || errorId == 0)) {
				continue;
			}

			if (isValidFile(destPath, pageSource.get(i).checkMode)) {
				break;
			} else
				FileUtils.deletePath(destPath);

			errorId = 20;
		}

		return errorId;
	}

	/**
	 * Returns null for an empty referer, so such requests carry no extra headers, as in
	 * loadFromUrls. nextInt(5)+1 yields 1 to 5, and values 1 or 2 pick the second User-Agent, a
	 * 2-in-5 chance.
	 */
	private static Map<String, String> buildHeaders(String pageSource) {
		Map<String, String> headers = null;
		if (!pageSource.equals("")) {
			Random r = new Random();
			String userAgent = "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.12 (KHTML, like Gecko) Maxthon/3.3.4.4000 Chrome/18.0.966.0 Safari/535.12";
			if (r.nextInt(5) + 1 < 3)
				userAgent = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.1; Trident/4.0; .NET CLR 2.0.50727; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)";
			headers = new HashMap<String, String>();
			headers.put("Referer", pageSource);
			headers.put("User-Agent", userAgent);
			headers.put("Accept-Encoding", "gzip,deflate");
		}
		return headers;
	}

	/**
	 * Reads up to 8 bytes but tests only the first. Content starting with a carriage return, a
	 * space or '<' is rejected, as is an empty stream; I/O errors are swallowed and give false.
	 */
	public static boolean isValidStream(FileInputStream inputStream, int mode) {
		if (inputStream != null) {
			try {
				// mode 4 requires at least 10240 bytes
				if (inputStream.available() < 10240
						&& mode == 4) {
					inputStream.close();
					return false;
				}
				byte[] buf = new byte[8];
				int readCount = inputStream.read(buf, 0, 8);
				inputStream.close();
				if (readCount > 0) {
					if (buf[0] != '\r' && buf[0] != ' ' && buf[0] != '<') {
						return true;
					}
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
		return false;
	}

	/**
	 * A missing file is invalid; otherwise the opened stream is handed to isValidStream for the
	 * check.
	 */
	public static boolean isValidFile(String pathName, int mode) {
		boolean isValid = false;
		File file = new File(pathName);
		if (file.exists()) {
			FileInputStream fis;
			try {
				fis = new FileInputStream(file);
				isValid = isValidStream(fis, mode);
			} catch (FileNotFoundException e1) {
			}
		}
		return isValid;
	}
}
