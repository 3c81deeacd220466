/*
 * Loads bitmaps for integer keys from URLs on background tasks and keeps a key-indexed bitmap
 * cache that callers read through getBitmap. enqueue accepts a request unless the key is cached,
 * queued or loading, and starts a new LoadTask while fewer than maxConcurrent tasks are active;
 * every task drains the one shared queue. Each URL is read from an MD5-named file in cacheDir,
 * downloaded there first when absent, under a per-URL lock. Decoded bitmaps go to the listener
 * from the progress callback; only putBitmap fills the cache.
 */
package cn.elvetro.manga.logic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.ExclusiveKeyLock;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.HttpDownloader;
import cn.elvetro.manga.util.Md5Util;

public class UrlBitmapLoader extends ExclusiveKeyLock<String> {
	private String cacheDir = AppPaths.getHiddenLogoDir();
	private SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();
	private List<QueueItem> queue = new LinkedList<QueueItem>();
	/**
	 * Keys whose fetch or decode is in progress, or whose result is not yet delivered; enqueue
	 * rejects these.
	 */
	private HashSet<Integer> loadingIds = new HashSet<Integer>();
	private int maxConcurrent = 3;
	private OnBitmapListener listener = null;
	/**
	 * Number of LoadTasks constructed and not yet finished with their loop.
	 */
	private int activeTasks = 0;

	public class QueueItem {
		public int key;
		public String path;
		public boolean cancelled;

		QueueItem(int iKey, String iPath) {
			key = iKey;
			path = iPath;
			cancelled = false;
		}
	}

	class LoadTask extends BaseAsyncTask {
		public LoadTask() {
			// Counted at construction, before executeTask, so a burst of enqueue calls sees the
			// new task immediately and does not overshoot maxConcurrent.
			incrementActive();
		}

		protected Void runLoop(Void... params) {
			QueueItem item;
			// Drains the shared queue until it is empty or the task is cancelled. When a decode
			// returns null, nothing is delivered and the key is removed from loadingIds, so
			// enqueue accepts it again.
			while (true) {
				// Polling and the exit decrement share enqueue's lock, so an item added just as a
				// task finds the queue empty still sees the lowered count and starts a new task.
				synchronized (UrlBitmapLoader.this) {
					item = pollQueue();
					if (item == null || isCancelled()) {
						decrementActive();
						break;
					}
				}

				markLoading(item.key);
				Bitmap bitmap = decodeBitmap(item.path);
				if (bitmap != null) {
					publishProgress(new LoadedBitmap[] {new LoadedBitmap(item.key, bitmap)});
				} else {
					unmarkLoading(item.key);
				}
			}

			return null;
		}

		protected void deliverResult(LoadedBitmap... loadedBitmaps) {
			// The key stays in loadingIds until this point, so enqueue cannot requeue it between
			// decode and the listener call.
			unmarkLoading(loadedBitmaps[0].key);
			notifyLoaded(loadedBitmaps[0]);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runLoop((Void[]) params);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			deliverResult((LoadedBitmap[]) values);
		}
	}

	private InputStream openStream(String iUrl) {
		// The lock is held through check, download and open, so a second task with the same URL
		// waits and then finds the cached file.
		acquireLock(iUrl);
		// 打开或下载
		InputStream inputStream = null;
		String cacheKey = "";
		if (!cacheDir.equals("")) {
			// The cache file takes the text after the last dot as its extension, or "jpg" when
			// there is none or it is longer than three characters: ".../a.png" gives "png",
			// ".../a.jpeg" gives "jpg".
			String ext = "jpg";
			int dotIndex = iUrl.lastIndexOf('.');
			if ((dotIndex != -1) && (dotIndex != iUrl.length() - 1)) {
				ext = iUrl.substring(dotIndex + 1);
				if (ext.length() > 3)
					ext = "jpg";
			}
			String md5 = Md5Util.md5(iUrl);
			// cacheDir is prepended as is, so it must end with a path separator.
			cacheKey = String.format("%s%s.%s", cacheDir, md5, ext);
			long fileSize = FileUtils.getFileSize(cacheKey);
			// A size of 0 is treated as no cached copy.
			if (fileSize != 0) {
				inputStream = FileUtils.openFileStream(cacheKey);
			}
		}

		if (inputStream == null) {
			// With an empty cacheDir nothing is written to disk and the URL is streamed directly.
			if (cacheKey.equals("")) {
				inputStream = HttpDownloader.openStream(iUrl);
			} else {
				int downloadRet = HttpDownloader.downloadWithHeaders(iUrl,
						cacheKey, true, null);
				// Only return codes 0 and 1 open the file; any other code leaves the stream null,
				// so decodeBitmap returns null.
				if ((downloadRet == 0) || (downloadRet == 1)) {
					inputStream = FileUtils.openFileStream(cacheKey);
				}
			}
		}
		releaseLock(iUrl);

		return inputStream;
	}

	private Bitmap decodeBitmap(String path) {
		Bitmap bm = null;
		InputStream fs = openStream(path);
		BufferedInputStream bufferedInputStream = null;

		if (fs != null) {
			bufferedInputStream = new BufferedInputStream(fs, 1024);
			// decodeStream returns null for data it cannot decode, which runLoop treats as a
			// failed load.
			if (bufferedInputStream != null)
				bm = BitmapFactory.decodeStream(bufferedInputStream);
		}

		try {
			if (fs != null)
				fs.close();
			if (bufferedInputStream != null)
				bufferedInputStream.close();
		} catch (IOException e) {
		}

		return bm;
	}

	public void release() {
		// After release, each method that checks bitmaps or queue for null does nothing, and
		// running tasks find pollQueue empty and stop. Cached bitmaps are dropped without being
		// recycled.
		listener = null;
		clearQueue();
		if (bitmaps != null)
			bitmaps.clear();
		bitmaps = null;
		queue = null;
	}

	public void setMaxConcurrent(int value) {
		maxConcurrent = value;
	}

	/**
	 * Runs the listener while holding this loader's lock. Java locks are reentrant, so the
	 * listener may call other synchronized methods here.
	 */
	synchronized void notifyLoaded(LoadedBitmap b) {
		if (listener != null) {
			listener.onBitmapLoaded(b.key, b.bitmap);
		}
	}

	public void setCacheDir(String iCacheDir) {
		if (iCacheDir != null) {
			cacheDir = iCacheDir;
		}
	}

	public synchronized void putBitmap(int key, Bitmap bitmap) {
		// A key that already has a bitmap keeps it; a second put for that key is ignored.
		if ((bitmaps != null) && (bitmap != null) && !hasBitmap(key)) {
			bitmaps.put(key, bitmap);
		}
	}

	public synchronized void enqueue(int key, String path) {
		if ((queue != null) && (path != null) && !path.equals("")
				&& !hasBitmap(key) && !isQueued(key) && !isLoading(key)) {
			queue.add(new QueueItem(key, path));

			// At the limit no task is started; a running task's loop picks the item up later.
			if (getActiveCount() < maxConcurrent) {
				new LoadTask().executeTask(new Void[0]);
			}
		}
	}

	synchronized QueueItem pollQueue() {
		if ((queue != null) && (queue.size() > 0)) {
			// Items leave in the order they were enqueued.
			return queue.remove(0);
		}
		return null;
	}

	synchronized boolean isQueued(int key) {
		if (queue != null) {
			for (QueueItem value : queue) {
				if (value.key == key) {
					return true;
				}
			}
		}

		return false;
	}

	public synchronized boolean isLoading(int key) {
		return (loadingIds != null) && loadingIds.contains(key);
	}

	synchronized void incrementActive() {
		activeTasks += 1;
	}

	synchronized void decrementActive() {
		activeTasks -= 1;
	}

	synchronized int getActiveCount() {
		return activeTasks;
	}

	public synchronized boolean markLoading(int key) {
		return (loadingIds != null) && loadingIds.add(key);
	}

	public synchronized boolean unmarkLoading(int key) {
		return (loadingIds != null) && loadingIds.remove(key);
	}

	public synchronized boolean hasBitmap(int key) {
		return (bitmaps != null) && (bitmaps.indexOfKey(key) >= 0);
	}

	public synchronized int bitmapCount() {
		return bitmaps == null ? 0 : bitmaps.size();
	}

	public synchronized Bitmap getBitmap(int key) {
		return bitmaps == null ? null : bitmaps.get(key);
	}

	public interface OnBitmapListener {
		public void onBitmapLoaded(int key, Bitmap bitmap);
	}

	public boolean setListener(int maxConcurrent, OnBitmapListener listener) {
		// Always returns true. The new maxConcurrent only affects later enqueue calls.
		this.maxConcurrent = maxConcurrent;
		this.listener = listener;
		return true;
	}

	public synchronized void clearBitmaps() {
		// Drops the references without recycling the bitmaps, unlike removeBitmap.
		if (bitmaps != null) {
			bitmaps.clear();
		}
	}

	public synchronized void clearQueue() {
		if (queue != null) {
			queue.clear();
		}
	}

	// Keeps only queued items whose key is in keyArray; an empty or null array clears the queue
	public synchronized void cancelQueued(int[] keyArray) {
		if (queue != null) {
			if ((keyArray == null) || (keyArray.length == 0)) {
				clearQueue();
			} else {
				// Items already taken by a task are no longer in the queue, so they still load and
				// are delivered.
				for (Iterator<QueueItem> itr = queue.iterator(); itr.hasNext();) {
					QueueItem item = itr.next();
					boolean remove = true;

					for (int key : keyArray) {
						if (item.key == key) {
							remove = false;
							break;
						}
					}

					if (remove) {
						itr.remove();
					}
				}
			}
		}
	}

	public synchronized void removeBitmap(int key) {
		if (bitmaps != null) {
			Bitmap b = bitmaps.get(key);
			bitmaps.remove(key);
			// The bitmap is recycled, so a view still showing it must not draw it afterwards.
			if ((b != null) && !b.isRecycled()) {
				b.recycle();
			}
		}
	}
}
