/*
 * Runs each file download on its own thread and tracks it in a list of (url, path) records until
 * the transfer returns. Progress and results reach both the shared callbacks from addCallback and
 * the listener given to download. Cancellation works by marking a URL in runningKeys, which the
 * progress callback checks and consumes to stop the transfer. Three locks are used: the manager's
 * monitor for callbacks and download, tasks for the records, and runningKeys for the marks; only
 * stopAll nests them, runningKeys then tasks.
 */
package cn.elvetro.manga.service;

import cn.elvetro.manga.service.DownloadContracts.DownloadCallback;
import cn.elvetro.manga.service.DownloadContracts.DownloadService;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.HttpDownloader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DownloadTaskManager implements DownloadService {
    private static class TaskRecord {
        public String url;
        public String path;
        public Thread thread;
    }

    class DownloadThread extends Thread {
        private String url = "";
        private String savePath = "";
        private boolean resume = false;
        private DownloadCallback listener = null;

        public DownloadThread(final String url, final String savePath, boolean resume, final DownloadCallback listener) {
            this.url = url;
            this.savePath = savePath;
            this.resume = resume;
            this.listener = listener;
        }

        class ProgressCallback implements HttpDownloader.ProgressListener {
            private int bytesDone = 0;
            private int resumeOffset = 0;

            @Override
            public boolean onStart(int size, int resume, String key) {
                // The value stored here is the full expected size, sent as bytesTotal: with 800
                // bytes left and 200 already on disk it is 1000, and a later report of 300 gives
                // 500 of 1000.
                bytesDone = (size < 0 ? 0 : size) + resume;
                resumeOffset = resume;
                return true;
            }

            @Override
            public boolean onProgress(int size, String key) {
                // The manager's lock is held while callbacks run, so addCallback and
                // removeCallback wait until the report is delivered.
                synchronized (DownloadTaskManager.this) {
                    for(Iterator<DownloadCallback> i = listeners.iterator(); i.hasNext(); ) {
                        DownloadCallback callback = i.next();
                        if(!callback.onDownloadProgress(url, resumeOffset + size, bytesDone)) {
                            return false;
                        }
                    }

                    if(listener != null && !listener.onDownloadProgress(url, resumeOffset + size, bytesDone)) {
                        return false;
                    }
                }
                // A key marked by cancelDownload stops its download once and is consumed, so a
                // later restart runs normally.
                synchronized (runningKeys) {
                    if (runningKeys.contains(key)) {
                        runningKeys.remove(key);
                        return false;
                    }
                }
                return true;
            }

            @Override
            public void onFinished(long timeCost, int errorCode, String errorMessage, String requestUrl) {
            }

            /**
             * Delivers the downloader's result code to every callback as onDownloadFinished, after
             * the transfer has returned.
             */
            public void onProgress(final int update) {
                synchronized (DownloadTaskManager.this) {
                    for(Iterator<DownloadCallback> i = listeners.iterator(); i.hasNext(); ) {
                        DownloadCallback callback = i.next();
                        callback.onDownloadFinished(url, update);
                    }
                    if(listener != null) {
                        listener.onDownloadFinished(url, update);
                    }
                }
            }

            /**
             * Sends onDownloadStart to every callback; run calls it before the transfer begins.
             */
            public void onFinished() {
                synchronized (DownloadTaskManager.this) {
                    for(Iterator<DownloadCallback> i = listeners.iterator(); i.hasNext(); ) {
                        DownloadCallback callback = i.next();
                        callback.onDownloadStart(url);
                    }
                    if(listener != null) {
                        listener.onDownloadStart(url);
                    }
                }
            }
        }

        public void run() {
            final ProgressCallback callback = new ProgressCallback();
            callback.onFinished();
            // The size already on disk becomes the offset handed to downloadResumable along with
            // the resume flag.
            int size = FileUtils.getFileSize(savePath);

            // Blocks until the transfer ends; the task record stays until then, so isDownloading
            // reports it.
            final int update = HttpDownloader.downloadResumable(url, savePath, size, resume, callback, null);
            // notify the download state
            callback.onProgress(update);

            // remove task record;
            removeTask(url, savePath);
        }
    }

    // 进度回调遇到其中的键时，对应下载被中止
    private final Set<String> runningKeys = new HashSet<String>();
    /**
     * One record per running download; isDownloading and isRunning read it, and a record is
     * removed when its thread's transfer returns.
     */
    private final ArrayList<TaskRecord> tasks = new ArrayList<TaskRecord>();

    private void addTask(final String url, final String path, final Thread thread) {
        TaskRecord record = new TaskRecord();
        record.url = url;
        record.path = path;
        record.thread = thread;
        synchronized (tasks) {
            tasks.add(record);
        }
    }

    private void removeTask(final String url, final String path) {
        synchronized (tasks) {
            // Removes every record matching url and path ignoring case, not only the first.
            for (Iterator<TaskRecord> i = tasks.iterator(); i.hasNext(); ) {
                final TaskRecord record = i.next();
                if (!record.url.equalsIgnoreCase(url)) {
                    continue;
                }
                if (!record.path.equalsIgnoreCase(path)) {
                    continue;
                }
                i.remove();
            }
        }
        synchronized (runningKeys) {
            // Clears a cancel mark left for this URL, so a mark set after the transfer ended does
            // not stop a later download of it.
            runningKeys.remove(url);
        }
    }

    @Override
    public boolean isDownloading(final String url, final String path) {
        synchronized (tasks) {
            for (Iterator<TaskRecord> i = tasks.iterator(); i.hasNext(); ) {
                final TaskRecord record = i.next();
                if (!record.url.equalsIgnoreCase(url)) {
                    continue;
                }
                if (!record.path.equalsIgnoreCase(path)) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    private final HashSet<DownloadCallback> listeners = new HashSet<DownloadCallback>();

    @Override
    public synchronized boolean download(final String url, final String path, boolean resume, final DownloadCallback listener) {
        do {
            if (isDownloading(url, path)) {
                break;
            }
            Thread thread = new DownloadThread(url, path, resume, listener);
            addTask(url, path, thread);
            thread.start();
            return true;
        } while (false);

        return false;
    }

    @Override
    public void addCallback(DownloadCallback listener) {
        synchronized(DownloadTaskManager.this) {
            if(listener != null) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void removeCallback(DownloadCallback listener) {
        synchronized(DownloadTaskManager.this) {
            listeners.remove(listener);
        }
    }

    @Override
    public void cancelDownload(String url) {
        synchronized (runningKeys) {
            runningKeys.add(url);
        }
    }

    @Override
    public void stopAll() {
        // 标记所有当前任务的URL
        synchronized (runningKeys) {
            synchronized (tasks) {
                for(TaskRecord record: tasks) {
                    runningKeys.add(record.url);
                }
            }
        }
    }

    @Override
    public int getDownloadedBytes(final String url, final String path) {
        int size = FileUtils.getFileSize(path);
        // A 0-byte result at path falls back to the partial file at path plus ".tmp".
        if(size == 0) {
            size = FileUtils.getFileSize(path + ".tmp");
        }
        return size;
    }

    @Override
    public boolean isRunning() {
        synchronized (tasks) {
            // True while any download thread still has its record, including one that has been
            // marked to stop but has not yet returned.
            return tasks.size() != 0;
        }
    }

}
