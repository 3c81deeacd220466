/*
 * HTTP download helpers that all funnel into fetchToFile, which opens an HttpURLConnection with
 * 10-second timeouts, an optional Range header and custom headers, and streams the body to a file
 * while reporting to an optional ProgressListener. The public methods layer policies on top:
 * downloadWithCheck turns an empty result into code 7, while downloadToFile, downloadWithHeaders
 * and downloadResumable write to a ".tmp" sibling and rename it over the target only when the
 * fetch returns 0. Results are integer codes rather than exceptions, as listed above the methods.
 */
package cn.elvetro.manga.util;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class HttpDownloader {
	/**
	 * Called synchronously from fetchToFile. Returning false from onStart or onProgress cancels
	 * with code 5; onFinished gets status 0 after the read loop, cancelled or not, and status 1
	 * with a message on HTTP errors and exceptions.
	 */
	public interface ProgressListener {
		public boolean onStart(int totalSize, int offset, String mi);

		/**
		 * bytes is the running total received in this request, not counting the resume offset
		 * passed to onStart.
		 */
		public boolean onProgress(int bytes, String url);

		public void onFinished(long timeCost, int statusCode, String message,
				String url);
	}

	/**
	 * No listener, headers or offset; with resume true an existing file returns 1, or 7 if that
	 * file is empty.
	 */
	public static int download(String urlString, String filename,
			boolean resume) {
		return downloadWithListener(urlString, filename, resume, null, null);
	}

	// return 0:下载成功;1:已经存在;2:网络失败;3:文件错误;5:取消;7:文件大小为0;8:创建目录失败
	public static int downloadWithCheck(String urlString, String filename,
			int size, boolean resume, ProgressListener listener,
			Map<String, String> requestProperties) {
		// size is passed as the byte offset, so a non-zero value sends a Range request.
		int r = fetchToFile(urlString, filename, size, resume, listener,
				requestProperties);
		// Codes other than cancel, network or file error are replaced by 7 when the file is
		// missing or empty, so a 0 with an empty body becomes 7.
		if (r != 5 && r != 2 && r != 3) {
			if (FileUtils.getFileSize(filename) <= 0)
				return 7;
		}
		return r;
	}

	// return 0:下载成功;1:已经存在;2:网络失败;3:文件错误;4:rename失败;5:取消;
	// 8:创建目录失败;10:本地临时文件比指定的大
	public static int downloadResumable(String urlString, String des_filename,
			long fsize, boolean skipExisting, ProgressListener listener,
			Map<String, String> requestProperties) {
		File to = new File(des_filename);
		// Only a non-empty target counts as existing; an empty one is downloaded again.
		if (skipExisting && to.exists() && FileUtils.getFileSize(to) != 0) {
			return 1;
		}

		final String filename = des_filename + ".tmp";
		int r = 0;

		File down = new File(filename);
		long down_len = 0;
		// Bytes already in the .tmp file become the resume offset.
		if (down.exists()) {
			try {
				FileInputStream in = new FileInputStream(down);
				down_len = in.available(); // 获得文件大小
				in.close();
			} catch (FileNotFoundException e) {
				down_len = 0;
			} catch (IOException e) {
				down_len = 0;
			}
		}

		// A temp file longer than the expected size cannot be resumed and returns 10 without being
		// touched.
		if (down_len > fsize && fsize > 0)
			return 10;

		// Example: fsize 1000 with 400 bytes on disk requests "bytes=400-" and appends; with
		// exactly 1000 bytes the fetch is skipped and the file is only renamed; fsize 0 always
		// fetches. resume is false so an existing .tmp is not reported as 1.
		if (fsize <= 0 || down_len < fsize)
			r = fetchToFile(urlString, filename, down_len, false, listener,
					requestProperties);
		if (r != 0) {
			return r;
		}
		down = new File(filename);
		// renameTo returns false rather than throwing, mapped to code 4, and the .tmp file stays
		// in place.
		if (!down.renameTo(to)) {
			r = 4;
		}
		return r;
	}

	// return 0:下载成功;1:已经存在;2:网络失败;3:文件错误;5:取消;7:文件大小为0;8:创建目录失败
	public static int downloadWithListener(String urlString, String filename,
			boolean resume, ProgressListener listener,
			Map<String, String> requestProperties) {
		// Offset 0 means no Range header and the file is written from the start.
		int size = 0;
		return downloadWithCheck(urlString, filename, size, resume, listener,
				requestProperties);
	}

	// return 0:下载成功;1:已经存在;2:网络失败;3:文件错误;4:rename失败;5:取消;
	// 7:文件大小为0;8:创建目录失败
	public static int downloadToFile(String urlString, String filename,
			boolean resume, ProgressListener listener,
			Map<String, String> requestProperties) {
		File file = new File(filename);
		int r = 0;

		// resume here keeps a non-empty existing target and returns 1; the fetch itself runs with
		// resume false so a stale .tmp is overwritten.
		if (resume && file.exists() && FileUtils.getFileSize(file) != 0) {
			return 1;
		}

		String des_filename = filename;
		filename = des_filename + ".tmp";
		r = downloadWithListener(urlString, filename, false, listener,
				requestProperties);
		if (r == 0) {
			file = new File(filename);
			if (!file.renameTo(new File(des_filename))) {
				r = 4;
			}
		}
		return r;
	}

	/**
	 * The do/while(false) lets every failure break to the single return, with the finally block
	 * closing resources. An offset above 0 requests the rest of the resource and appends to the
	 * file when the server answers with partial content.
	 */
	private static int fetchToFile(String urlString, String filename,
			long offset, boolean resume, ProgressListener listener,
			Map<String, String> requestProperties) {
		int r = 0;
		URL url = null;
		HttpURLConnection conn = null;
		InputStream inStream = null;
		FileOutputStream os = null;
		long start = SystemClock.elapsedRealtime();

		do {
			if (!ensureParentDirs(filename)) {
				r = 8;
				break;
			}

			File file = new File(filename);
			// With resume, any existing file, even an empty one, ends the call with 1 before a
			// connection is made.
			if (resume && file.exists()) {
				r = 1;
				break;
			}

			try {

				url = new URL(urlString);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(10 * 1000);
				conn.setReadTimeout(10 * 1000);
				if (offset > 0) {
					// Asks for everything from offset onward, e.g. "bytes=400-".
					String hs = "bytes=" + offset + "-";
					conn.setRequestProperty("RANGE", hs);
				}
				if (requestProperties != null) {
					for (String key : requestProperties.keySet()) {
						conn.setRequestProperty(key,
								requestProperties.get(key));
					}
				}
				conn.connect();
				int resCode = conn.getResponseCode();

				// Status codes of 400 and above count as network failure (2) and are reported with
				// the code in the message.
				if (resCode >= 400) {
					r = 2;

					if (listener != null) {
						listener.onFinished(
								SystemClock.elapsedRealtime() - start, 1,
								"responseCode:" + resCode, urlString);
					}
					break;
				}
				// A server that ignores Range sends the full body, so offset drops to 0 and the
				// file below is truncated instead of appended.
				if (offset > 0 && resCode != HttpURLConnection.HTTP_PARTIAL)
					offset = 0;
				// The length, -1 when the server sends none, goes to onStart unchanged.
				int fileSize = conn.getContentLength();
				inStream = conn.getInputStream();
				if (inStream == null) {
					r = 2;

					if (listener != null) {
						listener.onFinished(
								SystemClock.elapsedRealtime() - start, 1,
								"getInputStream failed" + resCode, urlString);
					}
					break;
				}

				inStream = new BufferedInputStream(inStream);
				// Append mode only when partial content was granted.
				os = new FileOutputStream(filename, (offset > 0));

				byte bytearray[] = new byte[4096];
				int size = 0;
				int dsize = 0;
				boolean cancel = false;

				// Declining in onStart skips the read loop, but onFinished still reports status 0
				// before code 5 is returned.
				if (listener != null
						&& !listener.onStart(fileSize, (int) offset, urlString))
					cancel = true;

				while (cancel == false && (size = inStream.read(bytearray)) != -1) {
					os.write(bytearray, 0, size);
					if (listener != null) {
						dsize += size;
						if (!listener.onProgress(dsize, urlString))
							cancel = true;
					}
				}

				long timecost = SystemClock.elapsedRealtime() - start;

				if (listener != null) {
					listener.onFinished(timecost, 0, "", urlString);
				}

				if (cancel) {
					r = 5;
					break;
				}
				r = 0;
			} catch (java.io.FileNotFoundException e) {
				r = 3;

				if (listener != null) {
					listener.onFinished(SystemClock.elapsedRealtime() - start,
							1, "FileNotFoundException:" + e.getMessage(),
							urlString);
				}
			} catch (java.net.MalformedURLException e) {
				r = 3;
				if (listener != null) {
					listener.onFinished(SystemClock.elapsedRealtime() - start,
							1, "MalformedURLException:" + e.getMessage(),
							urlString);
				}
			} catch (java.net.SocketTimeoutException e) {
				// SocketTimeoutException is an IOException, so it must be caught before the
				// IOException clause to map to 2; other I/O errors, including failed connections,
				// map to 3.
				r = 2;

				if (listener != null) {
					listener.onFinished(SystemClock.elapsedRealtime() - start,
							1, "SocketTimeoutException:" + e.getMessage(),
							urlString);
				}
			} catch (java.io.IOException e) {
				r = 3;

				if (listener != null) {
					listener.onFinished(SystemClock.elapsedRealtime() - start,
							1, "IOException:" + e.getMessage(), urlString);
				}
			} catch (Exception e) {
				r = 3;

				if (listener != null) {
					listener.onFinished(SystemClock.elapsedRealtime() - start,
							1, "Exception:" + e.getMessage(), urlString);
				}
			} finally {
				// Runs for every outcome, including the break paths, because leaving the try by
				// break still executes finally.
				if (conn != null)
					conn.disconnect();
				try {
					if (os != null)
						os.close();
					if (inStream != null)
						inStream.close();
					if (inStream != null)
						inStream.close();
				} catch (java.io.IOException e) {

				}
			}
		} while (false);

		return r;
	}

	/**
	 * Writes through filename + ".tmp" and renames on success, with no listener or extra headers.
	 */
	public static int downloadViaTemp(String urlString, String filename,
			boolean resume) {
		return downloadWithHeaders(urlString, filename, resume, null);
	}

	// return 0:下载成功;1:已经存在;2:网络失败;3:文件错误;4:rename失败;5:取消;
	// 7:文件大小为0;8:创建目录失败
	public static int downloadWithHeaders(String urlString, String filename,
			boolean resume, Map<String, String> requestProperties) {
		File file = new File(filename);

		int r = 0;

		if (resume && file.exists() && FileUtils.getFileSize(file) != 0) {
			return 1;
		}

		String des_filename = filename;
		filename = des_filename + ".tmp";
		r = downloadWithListener(urlString, filename, false, null,
				requestProperties);
		if (r == 0) {
			file = new File(filename);
			if (!file.renameTo(new File(des_filename))) {
				r = 4;
			}
		}
		return r;
	}

	/**
	 * Returns null on any IOException, including a malformed URL; the caller owns and must close
	 * the returned stream.
	 */
	public static InputStream openStream(String urlString) {
		InputStream stream = null;
		try {
			URL nurl = new URL(urlString);
			URLConnection mcon = nurl.openConnection();
			mcon.setConnectTimeout(10 * 1000);
			mcon.setReadTimeout(10 * 1000);
			mcon.connect();
			stream = mcon.getInputStream();
		} catch (IOException e) {
		}
		return stream;
	}

	/**
	 * Everything before the last '/' is treated as the directory. A name without '/' needs no
	 * directory. An empty name returns false.
	 */
	public static boolean ensureParentDirs(String filename) {
		if (filename.equals(""))
			return false;

		String dirName;

		int index = filename.lastIndexOf('/');
		if (index != -1) {
			dirName = filename.substring(0, index);
		} else {
			return true;
		}
		File dir = new File(dirName);
		return (dir.exists() || dir.mkdirs());
	}
}
