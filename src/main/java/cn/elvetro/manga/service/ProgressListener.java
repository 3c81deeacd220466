/*
 * Adapts HttpDownloader callbacks for a single chapter download. onStart records the bytes already
 * present, onProgress turns progress into onChunk calls on the ChapterDownloadListener, and
 * onFinished only prints a line. started becomes true at the first progress callback that has a
 * listener, and the caller reads it after the download.
 */
package cn.elvetro.manga.service;

import cn.elvetro.manga.util.HttpDownloader;

/**
 * Forwards HttpDownloader progress to a ChapterDownloadListener, throttled so that a report is sent only
 * after at least 8 KiB more has arrived.
 */
class ProgressListener implements HttpDownloader.ProgressListener {
	ChapterDownloadListener listener = null;
    int bookId, chapterId;
    long totalBytes, doneBytes, lastReported = 0;
    int retryCount = -1;
    int mode;
    public boolean started = false;
  
    public ProgressListener(int bookId, int chapterId, long completedBytes, long totalBytes, ChapterDownloadListener listener, int mode) {
        this.listener = listener;
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.doneBytes = completedBytes;
        this.totalBytes = totalBytes;
        this.mode = mode;
    }
    
    @Override
    public void onFinished(long nFinished, int nStatus, String strStatus, String strHeader) {
    	System.out.println(strHeader+" t:"+nFinished+" code:"+nStatus+" msg:"+strStatus);
    }

    @Override
    public boolean onStart(int statusCode, int length, String header) {
        // The length given at start replaces completedBytes from the constructor as the base that
        // later progress is added to.
        doneBytes = length;
        return true;
    }

    @Override
    public boolean onProgress(int delta, String header) {
        boolean result = false;
        if (this.listener != null) {
            // delta is used as the running total for this transfer, not as an increment. If it is
            // under 8192 past the last report, the old value is restored so small steps add up
            // until one report covers them. The reported position is doneBytes plus delta.
            long lastReported = this.lastReported;
            this.lastReported = delta;
            if (!this.started) {
                this.started = true;
            }
            if (this.lastReported - lastReported >= 8192) {
            	 // retryCount starts at -1 and wraps at 20, so the last flag is true on the 1st
            	 // report and on every 20th one after it: reports 1, 21, 41.
            	 this.retryCount++;
                 if (this.retryCount == 20) {
                     this.retryCount = 0;
                 }
                result = this.listener.onChunk(this.bookId, this.chapterId, this.doneBytes + this.lastReported, this.totalBytes, this.mode, 0, this.retryCount == 0);
            } else {
                this.lastReported = lastReported;
                result = true;
            }
        }
        // Without a listener every call returns false.
        return result;
    }
}
