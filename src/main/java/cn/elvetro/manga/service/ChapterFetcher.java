/*
 * Downloads one chapter file resumably with HttpDownloader and accepts it only if its CRC32
 * matches the expected value. Progress flows through a ProgressListener into the
 * ChapterDownloadListener. FetchResult carries a code and a flag: 1 for no target path, 5 passed
 * through from the downloader, 10 for a failed download, 11 for a checksum mismatch, and 0 for
 * success.
 */
package cn.elvetro.manga.service;

import cn.elvetro.manga.util.Crc32Util;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.HttpDownloader;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.md.model.json.KeyValue;
import cn.elvetro.manga.md.model.json.KeyValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChapterFetcher {

	public static FetchResult fetchChapter(int bookId, int chapterId, long startOffset, String url, long chunkSize,
			ChapterDownloadListener listener, long crcChecksum, Map<String, String> headers, int retryCount) {

		FetchResult result = null;
		do {
			String filePath = AppPaths.getDownloadFile(bookId, chapterId);
			if (filePath.equals("")) {
				result = new FetchResult(1, false);
				break;
			}
			// retryCount goes into the listener's mode slot and comes back as the fifth onChunk
			// argument, the same slot the reports below use.
			ProgressListener pl = new ProgressListener(bookId, chapterId, startOffset, chunkSize, listener, retryCount);
			int status = HttpDownloader.downloadResumable(url, filePath,
					chunkSize, true, pl, headers);
			if (status == 5) {
				result = new FetchResult(5, false);
				break;
			}
			if (status != 0 && status != 1) {
				// The flag tells whether any progress arrived before the failure.
				result = new FetchResult(10, pl.started);
				break;
			}
			
			// On a mismatch the file is deleted so the next attempt starts from nothing, a
			// reserror event is recorded with the url, and the listener is told 0 of chunkSize.
			if (Crc32Util.fileCrc(filePath) != crcChecksum) {
				List<KeyValue> params = new ArrayList<KeyValue>();
				params.add(new KeyValuePair("url", url));
				params.add(new KeyValuePair("type", "2"));
				StatReporter.getInstance().recordLegacy("reserror", params, 0);
				FileUtils.deletePath(filePath);
				if (listener != null) {
					listener.onChunk(bookId, chapterId,
							chunkSize, 0, retryCount, status, true);
				}
				result = new FetchResult(11, false);
				break;
			}
			
			if (listener != null) {
				listener.onChunk(bookId, chapterId,
						chunkSize, chunkSize, retryCount, status, true);
			}
			result = new FetchResult(0, true);
		} while (false);
		return result;
	}
}
