/*
 * Declares the service-side contracts that callers use: single-file downloads, chapter download
 * queues, article publishing, cache cleaning, a timed play scheduler, and their listener types.
 * ServiceProvider is the single point that hands out each implementation. DownloadService adds
 * cancel-by-URL to DownloadManager, and DownloadTaskManager implements it with one thread per
 * (url, path) pair, reporting through DownloadCallback.
 */
package cn.elvetro.manga.service;

/**
 * 下载相关的接口与回调。
 */
public class DownloadContracts {
    /**
     * Downloads of single files (APKs), keyed by the (url, path) pair.
     */
    public interface DownloadManager {
        /**
         * In DownloadTaskManager this returns false without starting anything when the same url
         * and path, compared ignoring case, is already downloading; listener receives callbacks
         * for this download only, in addition to those added with addCallback.
         */
        boolean download(String url, String path, boolean resume, DownloadCallback listener);
        
        boolean isDownloading(String url, String path);
        
        /**
         * DownloadTaskManager reads the size of path and, when that reports 0, the size of path
         * with ".tmp" appended; url is not used.
         */
        int getDownloadedBytes(String url, String path);
        
        void removeCallback(DownloadCallback listener);
        
        void addCallback(DownloadCallback listener);
        
        boolean isRunning();

        /**
         * DownloadTaskManager only marks every running download, and each stops at its next
         * progress report.
         */
        void stopAll();
    }

    /**
     * The chapter downloads: the rows of DownloadInfoDao and the queue that fetches them.
     */
    public interface BookshelfManager {
        void loadTasks(int mangaId, TaskCallback callback);

        void loadTasks(TaskCallback callback);

        void addListener(PageListener listener);

        void removeListener(PageListener listener);

        boolean stopAll();

        boolean pauseTasks(int mangaId);

        boolean pauseTask(int mangaId, int chapterId);

        boolean resumeAll();

        boolean resumeTasks(int mangaId);

        boolean resumeTask(int mangaId, int chapterId);

        boolean isRunning();

        boolean isRunning(int mangaId);

        boolean removeTask(int mangaId, int chapterId);

        boolean removeManga(int mangaId);

        boolean addDownloadTask(int mangaId, int chapterId, String mangaName, String chapterName, String url, int flags, int source);

        boolean updateMangaName(int mangaId, String name);
    }

    public interface DownloadCallback {
        void onDownloadStart(String url);

        void onDownloadFinished(String url, int result);
        
        /**
         * Returning false ends the download; DownloadTaskManager stops asking the remaining
         * callbacks once one returns false.
         */
        boolean onDownloadProgress(String url, int bytesDone, int bytesTotal);
    }

    public interface TaskCallback {
        void onTaskUpdate(
                int bookId,
                int chapterId,
                int position,
                int total,
                String mangaName,
                String chapterName,
                int status,
                int category);

        void refreshList();
    }

    public interface PageListener {
        void onProgress(
                int bookId,
                int chapterId,
                long bytesDone,
                long bytesTotal,
                int state,
                int source);

        void onChapterState(int bookId, int chapterId, int result);

        void onChapterResumed(int bookId, int chapterId);
    }

    /**
     * Article publishing, as ArticlePublisher reports it.
     */
    public interface ReadListener {
        void onItemChanged(long id);

        void onItemProgress(long id, int current, int total, boolean success);

        void onItemStateChanged(long id, boolean success);
    }

    public interface ItemObserver {
        boolean publish(long id);

        void register(ReadListener listener);

        void unregister(ReadListener listener);
    }

    public interface StateListener {
        /**
         * true: the daily automatic clean, at most once a day; false: the user's clean.
         */
        void clearCache(boolean automatic);
    }

    /**
     * The VIP tasks' play timer.
     */
    public interface SchedulerListener {
        /**
         * Waits up to 5 minutes for the app's process, then times it.
         */
        void watchInstall(int id, String processName, long millis);

        void startTiming(int id, String processName, long millis);

        void addListener(ProgressListener listener);

        void removeListener(ProgressListener listener);
    }

    public interface ProgressListener {
        void onRegisterStart(int id, long totalMillis);

        void onRegisterProgress(int id, long remainingMillis, long totalMillis);

        void onRegisterResult(int id, long totalMillis, int result);
    }

    /**
     * Lets callers reach each service through one object instead of holding the implementations.
     */
    public interface ServiceProvider {
        DownloadService getDownloadService();

        DownloadManager getDownloadManager();
        
        StateListener getStateListener();
        
        SchedulerListener getScheduler();
        
        BookshelfManager getBookshelfManager();
        
        ItemObserver getItemObserver();
    }

    /**
     * The URL-level cancel marks the URL, so every running download matching it stops at its next
     * progress report.
     */
    public interface DownloadService extends DownloadManager {
        void cancelDownload(String url);
    }
}
