/*
 * Builds small thumbnails of local image files on a few background workers and hands each one to a
 * listener. enqueue adds a LoadRequest whose url is the key and whose path is the image file, and
 * starts a BitmapLoadTask while fewer than maxConcurrent run. Each worker polls the queue, reads
 * the thumbnail from a cache file or decodes it and writes the cache, then publishes it to
 * notifyLoaded. A key sits in pendingUrls while it is built, so enqueue skips keys that are
 * queued, pending or already in the bitmap map.
 */
package cn.elvetro.manga.logic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.BitmapDecoder;
import cn.elvetro.manga.util.DecodedBitmap;
import cn.elvetro.manga.util.ExclusiveKeyLock;
import cn.elvetro.manga.util.Md5Util;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ThumbnailLoader extends ExclusiveKeyLock<String> {
	private String cacheDir = AppPaths.getThumbDir();

	public class LoadRequest{
		LoadRequest(String url, String path, int priority){
			this.url = url;
			this.path = path;
			this.done = false;
			this.priority = priority;
		}
		
		public String url;
		public String path;
		public boolean done;
		public int priority;
	}
	
	private Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	/**
	 * Taken from index 0 by pollRequest, so requests run in arrival order; priority only travels
	 * back as the listener's position.
	 */
	private List<LoadRequest> requests = new LinkedList<LoadRequest>();
	
	/**
	 * 作用： 保存 正在loadFromFileOrCreate中的url
	 * 目的:  快速判断该地址的图片是否正在生成中
	 */
	private HashSet<String> pendingUrls = new HashSet<String>();

	// 同时载入的最大线程数
	private int maxConcurrent = 3;

	private LoadListener listener = null;
	/**
	 * Raised in the BitmapLoadTask constructor, lowered when its loop ends, and compared with
	 * maxConcurrent in enqueue.
	 */
	private int runningTasks = 0;

	// thumbnail size
	private int thumbWidth = 100, thumbHeight = 100;

	private Bitmap decodeThumbnail(String imagePath, int thumbWidth,
			int thumbHeight) {

		// The size argument is the area, 100 * 100 = 10000 with the default sides; a null result
		// from the decoder yields a null bitmap.
		DecodedBitmap decodedBitmap = BitmapDecoder.decodeFileToSize(imagePath,
				thumbWidth * thumbHeight);
		if (decodedBitmap != null) {
			return decodedBitmap.bitmap;
		}

		return null;
	}
	
	private Bitmap loadFromFileOrCreate(String imgUrl, String cachePath) {
		Bitmap bmp = null;
		FileOutputStream fos = null;
		File cacheImagePath = new File(cachePath);
		try {
			if (!cacheImagePath.exists())
				cacheImagePath.createNewFile();
				// A cache file over 50 bytes is decoded as is; a smaller one, such as the empty
				// file just created, is rewritten as JPEG at quality 100. If decoding fails the
				// file stays empty, so the next call tries again.
				if (cacheImagePath.exists()
						&& cacheImagePath.length() > 50) {
					
					return BitmapFactory.decodeFile(cachePath);
				} else {
					bmp = decodeThumbnail(imgUrl, thumbWidth, thumbHeight);
					fos = new FileOutputStream(cacheImagePath);
					if (bmp != null)
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				}
	
			} catch (FileNotFoundException e) {
				ThrowableExtension.printStackTrace(e);
			} catch (IOException e1) {
				ThrowableExtension.printStackTrace(e1);
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
					ThrowableExtension.printStackTrace(e);
				}
			}
			return bmp;
		}

		/**
		 * Receives the request's file path: for /sdcard/a/ch01/003.png the cache file is the thumb
		 * directory plus /ch01/, the MD5 of the path and .png; an extension over three letters, a
		 * trailing dot or no dot gives .jpg.
		 */
		private Bitmap loadBitmap(String imgUrl) {
			String cachePath = "";
			// The base class lock for this path brackets the whole cache read or build.
			acquireLock(imgUrl);
			if (!cacheDir.equals("")) {
				String ext = "jpg";
				int dotPos = imgUrl.lastIndexOf('.');
				if (dotPos != -1 && dotPos != imgUrl.length() - 1) {
					ext = imgUrl.substring(dotPos + 1);
					if (ext.length() > 3) {
						ext = "jpg";
					}
				}

				String imageDirPath = createSubDirectory(imgUrl);
				cachePath = String.format("%s%s.%s", cacheDir + imageDirPath,
						Md5Util.md5(imgUrl), ext);
			}
			Bitmap bmp = null;
			if (bmp == null) {
				bmp = loadFromFileOrCreate(imgUrl, cachePath);
			}
			releaseLock(imgUrl);

			return bmp;
		}
		
		
	
	/**
	 * Returns /<parent folder name>/ and creates that folder under cacheDir when the image's
	 * parent directory exists, otherwise an empty string; same-named folders share one cache
	 * folder, kept apart by MD5 file names.
	 */
	private String createSubDirectory(String imgUrl) {
		
		File file = new File(imgUrl);
		File pathFile = file.getParentFile();
		String imageDirPath = "";
		if (pathFile != null && pathFile.exists() && pathFile.isDirectory()) {
			imageDirPath = "/" + pathFile.getName();
			File ddir = new File(cacheDir	+ imageDirPath);
			if(!ddir.exists()){
				ddir.mkdirs();
			}
			imageDirPath += "/";
			
		}
		return imageDirPath;
	}
	
	private Bitmap fetchBitmap(String url) {
		Bitmap bmp = null;
		bmp = loadBitmap(url);
		return bmp;
	}

	/**
	 * Afterwards the null checks turn the accessors into no-ops, enqueue adds nothing, and running
	 * workers stop once pollRequest returns null; pendingUrls is kept.
	 */
	public void release() {
		listener = null;
		clearQueue();

		if(bitmaps != null)
			bitmaps.clear();
		
		bitmaps = null;
		requests = null;
	}

	public interface LoadListener {
		public void onBitmapLoaded(String url, Bitmap bmp, int position);
	}

	class BitmapLoadTask extends BaseAsyncTask {
		
		public BitmapLoadTask(){
			onTaskStart();
		}
		
		protected Void runTask(Void... params) {
			while (true) {
				LoadRequest req;
				// Polling and onTaskEnd share the loader's monitor with enqueue, so a request
				// added just as the queue runs dry is either polled here or meets the lowered
				// count and starts a new worker.
				synchronized (ThumbnailLoader.this) {
					req = pollRequest();
					if (req == null || isCancelled()) {
						onTaskEnd();
						break;
					}
				}
				// Pending while built so enqueue does not queue the key again; success unmarks in
				// showProgress, failure on the next branch.
				markPending(req.url);
				Bitmap bmp = fetchBitmap(req.path);
				if (bmp != null) {
					this.publishProgress(new LoadedImage[] { new LoadedImage(req.url, bmp,
							req.priority) });
				} else {
					unmarkPending(req.url);
				}
			}
			return null;
		}

		/**
		 * The key is unmarked before the listener runs, so an enqueue from inside the listener is
		 * not skipped as pending.
		 */
		protected void showProgress(LoadedImage... values) {
			unmarkPending(values[0].url);
			notifyLoaded(values[0]);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runTask((Void[]) params);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			showProgress((LoadedImage[]) values);
		}
	};

	synchronized void notifyLoaded(LoadedImage li) {
		
		if (listener != null)
			listener.onBitmapLoaded(li.url, li.bitmap, li.index);
	}

	/**
	 * The first bitmap stored for a key wins; later ones and null bitmaps are ignored.
	 */
	public synchronized void put(String key, Bitmap bmp) {
		if (bitmaps != null && bmp != null && hasBitmap(key) == false) {
			bitmaps.put(key, bmp);
		}
	}

	public synchronized void enqueue(String key, String path, int idx) {
		if (requests != null && path != null && !path.equals("")) {
			if (!hasBitmap(key) && isQueued(key) == false && !isPending(key)) {
				requests.add(new LoadRequest(key, path, idx));
				// 每增加一个就看看是否有资源启动新线程
				if (getRunningCount() < maxConcurrent)
					new BitmapLoadTask().executeTask(new Void[0]);
			}
		}
	}

	// 只保留 keys 中的请求，其余的从队列中移除
	public synchronized void cancelRequests(String[] keys) {
		if (requests == null) {
			return;
		}
		// Null or empty keys clear everything; queue [a, b, c] with keys {b} leaves [b]. Requests
		// already pending are not touched.
		if (keys == null || keys.length == 0) {
			clearQueue();
		} else {
			for (Iterator<LoadRequest> iterator = requests.iterator(); iterator
					.hasNext();) {
				LoadRequest req = iterator.next();

				boolean isMatch = false;
				for (String key : keys) {
					if (req.url.equals(key)) {
						isMatch = true;
						break;
					}
				}

				if (!isMatch) {
					iterator.remove();
				}
			}
		}
	}

	public boolean setConfig(int maxConcurrent, LoadListener listener) {
		this.maxConcurrent = maxConcurrent;
		this.listener = listener;
		return true;
	}

	public synchronized boolean hasBitmap(String key) {
		return bitmaps != null && bitmaps.containsKey(key);
	}

	public synchronized int getCacheSize() {
		return bitmaps != null ? bitmaps.size() : 0;
	}

	public synchronized Bitmap getBitmap(String key) {
		return bitmaps != null ? bitmaps.get(key) : null;
	}

	public synchronized void clearQueue() {
		if (requests != null) {
			requests.clear();
		}
	}

	/**
	 * The removed bitmap is recycled, so nothing may still draw it after this call.
	 */
	public synchronized void removeBitmap(String key) {
		if (bitmaps != null) {
			Bitmap bmp = bitmaps.get(key);
			bitmaps.remove(key);
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
		}
	}

	synchronized LoadRequest pollRequest() {
		return (requests != null && requests.size() > 0) ? requests.remove(0)
				: null;
	}

	synchronized boolean isQueued(String url) {
		if (requests != null) {
			for (LoadRequest request : requests) {
				if (request.url.equals(url)) {
					return true;
				}
			}
		}
		return false;
	}

	synchronized void onTaskStart() {
		++runningTasks;
	}

	public synchronized boolean isPending(String url) {
		return pendingUrls != null && pendingUrls.contains(url);
	}

	synchronized void onTaskEnd() {
		--runningTasks;
	}

	public synchronized boolean markPending(String url) {
		return pendingUrls != null && pendingUrls.add(url);
	}

	synchronized int getRunningCount() {
		return runningTasks;
	}

	public synchronized boolean unmarkPending(String url) {
		return pendingUrls != null && pendingUrls.remove(url);
	}

}
