/*
 * Loads bitmaps for URLs through a small pool of LoadTask workers and reports each result to one
 * LoadCallback. load() drops a URL that is already cached, queued or running, appends a
 * LoadRequest to pending and starts a worker while the active count is below maxConcurrent. Each
 * worker moves requests one at a time from pending to running, decodes them, and hands every
 * result through publishProgress to deliver(), which clears the running entry and calls the
 * listener. When a worker finishes it decrements the count and starts another if requests remain.
 * pending, running and cache are each guarded by their own monitor, and activeCount by the loader
 * itself.
 */
package cn.elvetro.manga.logic;

import android.graphics.Bitmap;

import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.QrCodeEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageLoader {
    /**
     * Filled only through putCache, which ignores null bitmaps and never replaces an existing
     * entry.
     */
    private Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
    /**
     * FIFO queue; its monitor also serializes load() and the restart check in onLoadDone.
     */
    private List<LoadRequest> pending = new ArrayList<LoadRequest>();
    /**
     * Requests a worker has taken but not yet delivered; load() checks it so the same URL is not
     * decoded twice at once.
     */
    private List<LoadRequest> running = new ArrayList<LoadRequest>();
    private LoadCallback listener;
    /**
     * Defaults to 3 until configure() changes it.
     */
    private int maxConcurrent = 3;
    /**
     * Workers that have passed onPreExecute and not yet reached onLoadDone.
     */
    private int activeCount = 0;

    /**
     * Removes the request from running before notifying, so by the time the listener runs
     * isRunning no longer reports this URL and load() may queue it again.
     */
    private void deliver(LoadRequest request, Bitmap bitmap) {
        removeRunning(request);
        if (listener != null) listener.onBitmapLoaded(request.url, bitmap);
    }

    /**
     * Takes the oldest pending request and records it as running; returns null once pending is
     * empty, which is what ends a worker's loop.
     */
    public LoadRequest takeNextTask() {
        LoadRequest task = null;
        synchronized (pending) {
            if (pending.size() > 0) {
                task = pending.get(0);
                pending.remove(0);
            }
        }
        if (task != null) {
            addRunning(task);
        }
        return task;
    }

    /**
     * 配置
     * @param maxConcurrent 最大并发线程
     * @param listener 图片加载结果回调
     */
    public void configure(int maxConcurrent, LoadCallback listener) {
        // Affects only later load() calls and restart checks; workers already started keep
        // running.
        this.maxConcurrent = maxConcurrent;
        this.listener = listener;
    }

    /**
     * 请求加载图片
     * @param url 图片链接
     * @param path 图片本地地址
     * @param width 图片请求的目标宽度
     * @param height 图片请求的目标高度
     */
    public void load(String url, String path, int width, int height) {
        // Holding the pending lock makes the duplicate check and the append one step for
        // concurrent callers; isQueued re-enters this same monitor, which Java allows.
        synchronized (pending) {
            if (!isCached(url) && !isQueued(url) && !isRunning(url)) {
                LoadRequest newRequest = new LoadRequest();
                newRequest.url = url;
                newRequest.path = path;
                newRequest.width = width;
                newRequest.height = height;
                pending.add(newRequest);
                // A new worker starts only below the limit; otherwise a running worker picks the
                // request up from pending.
                if (getActiveCount() < maxConcurrent) {
                    new LoadTask().executeTask(new Void[0]);
                }
            }
        }
    }

    /**
     * Returns null when QrCodeEncoder.createQrCode throws, so a failed decode reaches the listener
     * as a null bitmap.
     */
    private Bitmap decodeBitmap(LoadRequest request) {
        Bitmap bitmap = null;
        try {
            bitmap = QrCodeEncoder.createQrCode(request.path, request.width, request.height);
        } catch (Exception e) {
        }
        return bitmap;
    }

    public boolean isCached(String url) {
        synchronized (this.cache) {
            return cache.containsKey(url);
        }
    }

    public Bitmap getCached(String url) {
        synchronized (this.cache) {
            return cache.get(url);
        }
    }

    public void clearCache() {
        synchronized (this.cache) {
            cache.clear();
        }
    }

    public void putCache(String url, Bitmap bitmap) {
        synchronized (this.cache) {
            if (bitmap != null && !cache.containsKey(url))
                cache.put(url, bitmap);
        }
    }

    public interface LoadCallback {
        /**
         * 图片加载完成后回调
         * @param url 图片链接，和 load() 方法传入的 url 相同
         * @param bitmap 加载成功返回的图片，加载错误为 null
         */
        void onBitmapLoaded(String url, Bitmap bitmap);
    }

    public class LoadRequest {
        public String url;
        public String path;
        public int width;
        public int height;
    }

    /**
     * Pairs a request with its bitmap so both travel through one publishProgress call.
     */
    public class LoadResult {
        LoadRequest request;
        Bitmap bitmap;
    }

    class LoadTask extends BaseAsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Counted here, before the background loop starts, and uncounted in onLoadDone.
            incrementActive();
        }

        protected Void loadInBackground(Void... params) {
            // Drains the shared queue, so one worker also serves requests queued after it started.
            while (true) {
                LoadRequest request = takeNextTask();
                if (request != null) {
                    Bitmap bitmap = decodeBitmap(request);
                    LoadResult result = new LoadResult();
                    result.request = request;
                    result.bitmap = bitmap;
                    publishProgress(new LoadResult[]{result});
                } else {
                    break;
                }
            }
            return null;
        }

        protected void onLoadProgress(LoadResult... results) {
            // Calls the base class method directly; calling onProgressUpdate on this class would
            // route straight back here.
            super.onProgressUpdate(results);
            deliver(results[0].request, results[0].bitmap);
        }

        protected void onLoadDone(Void result) {
            super.onPostExecute(result);
            decrementActive();
            synchronized (pending) {
                // Picks up a request that load() queued after this worker's last takeNextTask
                // returned null but while the count was still at the limit, so load() started no
                // worker for it.
                if (pending.size() > 0 && getActiveCount() < maxConcurrent) {
                    new LoadTask().executeTask(new Void[0]);
                }
            }
        }

        /**
         * This override and the two below forward the untyped base-class callbacks to the typed
         * methods above.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadDone((Void) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onLoadProgress((LoadResult[]) values);
        }
    }

    public boolean isRunning(String url) {
        synchronized (this.running) {
            for (LoadRequest rq : running)
                if (rq.url.equals(url)) return true;
        }
        return false;
    }

    public boolean isQueued(String url) {
        synchronized (this.pending) {
            for (LoadRequest rq : pending)
                if (rq.url.equals(url)) return true;
        }
        return false;
    }

    public synchronized void incrementActive() {
        activeCount++;
    }

    public synchronized void decrementActive() {
        activeCount--;
    }

    public synchronized int getActiveCount() {
        return activeCount;
    }

    public void addRunning(LoadRequest task) {
        synchronized (this.running) {
            this.running.add(task);
        }
    }

    public void removeRunning(LoadRequest request) {
        synchronized (this.running) {
            this.running.remove(request);
        }
    }
}
