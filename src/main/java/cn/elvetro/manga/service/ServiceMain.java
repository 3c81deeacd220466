/*
 * Android Service that owns one instance each of the bookshelf, checking, cache, task-management,
 * publishing and scheduling components and hands them out through ServiceBinder. Clients bind,
 * receive the binder and ask it for the DownloadContracts interface they need. DownloadTaskManager
 * answers both the download service and download manager requests. onCreate hands the service
 * context to the components that take one. onDestroy stops the notifier, downloader, queue and
 * task manager, and calls start on the scheduler.
 */
package cn.elvetro.manga.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class ServiceMain extends Service {
    private final IBinder binder = new ServiceBinder();
    private final DownloadService downloader = new DownloadService();
    private final BackgroundChecker notifier = new BackgroundChecker();
    private final CacheCleaner cacheCleaner = new CacheCleaner();
    private final DownloadTaskManager readService = new DownloadTaskManager();
    private final ArticlePublisher queue = new ArticlePublisher();
    private final DownloadScheduler chapterFetcher = new DownloadScheduler();

    class ServiceBinder extends Binder implements DownloadContracts.ServiceProvider {

        @Override
        public DownloadContracts.BookshelfManager getBookshelfManager() {
            return downloader;
        }

        @Override
        public DownloadContracts.StateListener getStateListener() {
            return cacheCleaner;
        }

        @Override
        public DownloadContracts.DownloadService getDownloadService() {
            return readService;
        }

        @Override
        public DownloadContracts.DownloadManager getDownloadManager() {
            return readService;
        }

        @Override
        public DownloadContracts.ItemObserver getItemObserver() {
            return queue;
        }

        @Override
        public DownloadContracts.SchedulerListener getScheduler() {
            return chapterFetcher;
        }
        
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Start requests do nothing beyond creating the service; all work is reached through binding.
     */
    @Override
    public void onStart(Intent intent, int startId) {
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * cacheCleaner.attach sets the context that clearCache's work reads. onCreate finishes before
     * any onBind, so binder clients never see it unset.
     */
    @Override
    public void onCreate() {
        downloader.restorePending(this);
        queue.start(this);
        notifier.start(this);
        cacheCleaner.attach(this);
    }

    @Override
    public void onDestroy() {
        notifier.stop();
        downloader.stopAll();
        downloader.release();
        queue.stop();
        readService.stopAll();
        chapterFetcher.start();
    }
}
