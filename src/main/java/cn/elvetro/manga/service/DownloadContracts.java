package cn.elvetro.manga.service;

/**
 * 下载相关的接口与回调。
 */
public class DownloadContracts {
    /**
     * Downloads are keyed by the (url, path) pair.
     */
    public interface DownloadManager {
        boolean startTask(String url, String path, boolean resume, DownloadCallback listener);
        
        boolean isTaskRunning(String url, String path);
        
        int getPartialSize(String url, String path);
        
        void removeListener(DownloadCallback listener);
        
        void addListener(DownloadCallback listener);
        
        boolean hasTasks();

        /**
         * Marks every current task URL so each stops at its next progress callback.
         */
        void restoreRunningKeys();
    }

    public interface BookshelfManager {
        boolean isEmpty();
        
        boolean isBookQueued(int id);
        
        boolean isChapterQueued(int bookId, int chapterId);
        
        boolean isPaused();
        
        boolean isBookPaused(int id);
        
        boolean isChapterPaused(int bookId, int chapterId);
        
        boolean isRunning();
        
        boolean resumeBook(int bookId);
        
        boolean cancelBook(int bookId);
        
        boolean enqueueChapter(int bookId, int chapterId, String title, String url, String path, int flags, int mentionCount);
        
        boolean hasChapterPath(int bookId, String path);
        
        boolean cancelChapter(int bookId, int chapterId);
        
        void addPageListener(PageListener listener);
        
        void removePageListener(PageListener listener);
        
        void addTaskCallback(TaskCallback callback);
        
        void addCallback(int bookId, TaskCallback callback);
    }

    public interface DownloadCallback {
        void onProgress(String url, int progress);
        
        /**
         * bytesTotal counts bytes resumed from disk; a false return is handed back to the
         * downloader's progress listener.
         */
        boolean onUpdate(String url, int bytesDone, int bytesTotal);
        
        /**
         * The implementation shown calls this at the start of the download thread, before any
         * transfer.
         */
        void onComplete(String url);
    }

    public interface TaskCallback {
        void onTaskUpdate(
                int bookId,
                int chapterId,
                int state,
                int progress,
                String url,
                String title,
                int bytesDone,
                int bytesTotal);

        void onIdle();
    }

    public interface PageListener {
        void onPageProgress(
                int bookId,
                int chapterId,
                long bytesDone,
                long bytesTotal,
                int pageIndex,
                int pageCount);

        void onPageDone(int bookId, int chapterId, int pageIndex);

        void onPageError(int bookId, int chapterId);
    }

    public interface ReadListener {
        void onRead(long id, boolean isExternal);

        void onRead(long id, int chapterId, int pageIndex, boolean isExternal);

        void onRead(long id);
    }

    public interface ItemObserver {
        boolean isReady(long id);

        void addReadListener(ReadListener listener);

        void removeReadListener(ReadListener listener);
    }

    public interface StateListener {
        void onStateChanged(boolean inUse);
    }

    public interface SchedulerListener {
        void onEnqueued(int id, String key, long value);

        void onDequeued(int id, String key, long value);

        void addProgressListener(ProgressListener listener);

        void removeProgressListener(ProgressListener listener);
    }

    public interface ProgressListener {
        void onProgress(int bookId, long total, long segmentIndex);

        void onProgress(int bookId, long resourceId);

        void onProgress(int bookId, long resourceId, int error);
    }

    public interface ServiceProvider {
        DownloadService getDownloadService();
        
        StateListener getStateListener();
        
        SchedulerListener getScheduler();
        
        BookshelfManager getBookshelfManager();
        
        ItemObserver getItemObserver();
    }

    /**
     * Adds per-URL abort marks on top of DownloadManager.
     */
    public interface DownloadService extends DownloadManager {
        /**
         * The next progress callback for this URL stops that download and clears the mark.
         */
        void addRunningKey(String url);
    }
}
