/*
 * Downloads images to local files and decodes them into bitmaps on background tasks, then hands
 * each result to one listener. enqueue adds a request to a shared first-in-first-out queue. It
 * starts a new DownloadTask only while fewer than maxThreads tasks are active. Each task keeps
 * taking requests until the queue is empty or the task is cancelled. This object's monitor guards
 * the queue, activeCount, maxThreads and listener. Each decode holds the superclass lock keyed by
 * its local file path.
 */
package cn.elvetro.manga.logic;

import android.graphics.Bitmap;

import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.BitmapDecoder;
import cn.elvetro.manga.util.ExclusiveKeyLock;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.HttpDownloader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class BitmapDownloader extends ExclusiveKeyLock<String> {
	public interface Callback {
		void onBitmapLoaded(String key, String url, Bitmap bitmap);
	}

	/**
	 * Until setConfig is called, at most one task runs at a time.
	 */
	private int maxThreads = 1;
	private Callback listener;
	private int activeCount = 0;
	private List<DownloadRequest> queue;

	public BitmapDownloader() {
		queue = new LinkedList<DownloadRequest>();
	}

    private Bitmap decodeBitmap(String url, String localFile, boolean refreshHttpCache) {
        Bitmap bitmap = null;

        // The lock is taken before the download and released only after both streams are closed,
        // so the whole fetch and decode for this path runs under it.
        acquireLock(localFile);
		InputStream is = openStream(url, localFile, refreshHttpCache);
		InputStream bufStream = null;
		if (is != null) {
			bufStream = new BufferedInputStream(is, 1024);
			if (bufStream != null) {
				bitmap = BitmapDecoder.decodeStream(bufStream).bitmap;
			}
		}

		//clean up
		try {
			if (is != null)
				is.close();

			if (bufStream != null)
				bufStream.close();
		} catch (IOException ioe) {
		}
        releaseLock(localFile);

		return bitmap;
	}

	/**
	 * Any download result other than 0 or 1 returns null. The request then finishes with a null
	 * bitmap, and the listener is still called.
	 */
	private InputStream openStream(String url, String localFile, boolean refreshHttpCache) {
		InputStream is = null;

		// result 0 or 1: the local file is ready to read
		int result = HttpDownloader.downloadWithHeaders(url, localFile, refreshHttpCache, null);
		if (result == 0
				|| result == 1) {
			is = FileUtils.openFileStream(localFile);
		}

		return is;
	}
	
	synchronized DownloadRequest pollRequest() {
		DownloadRequest req = null;
		if (queue.size() > 0)
			req = queue.remove(0);
		return req;
	}

	/**
	 * Polling and retiring share the monitor that enqueue uses. The active count therefore drops
	 * as soon as the queue is seen empty, and a request added at that moment starts a fresh task
	 * instead of waiting in the queue.
	 */
	private synchronized DownloadRequest pollRequestOrRetire() {
		DownloadRequest req = pollRequest();
		if (req == null)
			decreaseActive();
		return req;
	}
	
	public synchronized void setConfig(int maxThreads, Callback listener) {
		this.maxThreads = maxThreads;
		this.listener = listener;	
	}
	
	synchronized void notifyResult(DownloadRequest req) {
		if (listener != null)
			listener.onBitmapLoaded(req.key, req.url, req.bitmap);
	}
	
	public synchronized void enqueue(String key, String url, String dest, boolean flag) {
		if (queue != null) {
			queue.add(new DownloadRequest(key, url, dest, flag));
			int active = getActiveCount();
			if (active < maxThreads) {
				// The task constructor increments activeCount while this monitor is still held, so
				// the next enqueue call already counts the new task.
				new DownloadTask().executeTask();
			}
		}
	}
	
	synchronized void increaseActive() {
		activeCount += 1;
	}
	
	synchronized void decreaseActive() {
		activeCount -= 1;
	}
	
	synchronized int getActiveCount() {
		return activeCount;
	}
	
	class DownloadTask extends BaseAsyncTask<Void, DownloadRequest, Void> {
		public DownloadTask() {
			super();
			increaseActive();
		}

		@Override
		protected Void doInBackground(Void... unused) {
			DownloadRequest req = null;
			while (null != (req = pollRequestOrRetire()) && !isCancelled()) {
				req.bitmap = decodeBitmap(req.url, req.path, req.flag);
				publishProgress(req);
			}
			// A non-null request here means the loop stopped on cancellation, not on an empty
			// queue. pollRequestOrRetire did not decrement in that case, so it happens here, and
			// each task decrements exactly once.
			if (req != null)
				decreaseActive();
			return null;
		}
	
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(DownloadRequest ... reqs) {
			notifyResult(reqs[0]);
			super.onProgressUpdate(reqs);
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}
}
