/*
 * Tracks the reading position within one manga. Each saved position is uploaded through
 * ReadSyncManager when it has moved enough, written to the local history table, then synced
 * through DownloadSync. Uploads happen only when the manga had an entry in the history table at
 * construction and a user is logged in.
 */
package cn.elvetro.manga.md.sync;

import android.content.Context;

import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.DownloadSync;
import cn.elvetro.manga.logic.ReadSyncManager;
import cn.elvetro.manga.logic.UserSession;

public class ProgressReporter {
    private int mangaId;
    private int page;
    private int offsetX;
    private int offsetY;
    private MangaHistoryTable store;
    private boolean enabled;

    public ProgressReporter(Context context, int mangaId) {
        this.mangaId = mangaId;
        store = new MangaHistoryTable();
        store.init(context);
        // Checked once here, so an entry added later does not enable uploads for this reporter.
        enabled = DownloadSync.hasItem(store, mangaId);
    }

    public int getMangaId() {
        return mangaId;
    }

    public void reportPosition(int page, int offsetX, int offsetY) {
        if (!enabled) {
            return;
        }
        if (!UserSession.getInstance().isLoggedIn()) {
            return;
        }

        // Uploads only on a page change or an offset shift of at least 5 on x or more than 5 on y.
        // For example, moving from (3, 0, 0) to (3, 4, 6) uploads, but moving to (3, 4, 5) does
        // not.
        if ((page != this.page)
                || Math.abs(this.offsetX - offsetX) >= 5
                || Math.abs(this.offsetY - offsetY) > 5) {
            this.page = page;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            // The offsets are packed with x in the high 16 bits; for example, 3 and 10 give
            // 196618.
            ReadSyncManager.getInstance().uploadRecord(UserSession.getInstance().getUserInfo().getUserId(),
                    mangaId, page, (offsetX << 16) | offsetY, 1);
        }
    }

    public void saveProgress(int page, String chapter, int pageSize, int pageIndex) {
        reportPosition(page, pageSize, pageIndex);
        writeRecord(page, chapter, pageSize, pageIndex);
        flush();
    }

    public void flush() {
        DownloadSync.syncItemById(mangaId, store, 0);
    }

    public void writeRecord(int page, String chapter, int pageSize, int pageIndex) {
        store.updateHistoryChapter(mangaId, page, (pageSize << 16) | pageIndex, chapter);
    }

    public void stopReporting() {
        if (!enabled) {
            return;
        }
        if (!UserSession.getInstance().isLoggedIn()) {
            return;
        }
        // Only when enabled and logged in, matching reportPosition.
        ReadSyncManager.getInstance().requestSync();
    }
}
