/*
 * Resolves the page index (ChapterIndex) of one chapter version by trying sources in a fixed
 * order: the archive manager, then index files on disk, then the remote repository. getPage runs
 * work for each comic/chapter/version key under the inherited lock. It checks a small in-memory
 * item cache first and stores each loaded index there, stamped with the requested version. When
 * every source fails, Index2Info is consulted, and for errCode 1 a ReadState carrying price and
 * mission details is posted on the default EventBus. A single shared instance is created eagerly
 * and reached through getInstance.
 */
package cn.elvetro.manga.cache;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.DownloadInfoDao;
import cn.elvetro.manga.logic.Index2Info;
import cn.elvetro.manga.logic.IndexReporter;
import cn.elvetro.manga.logic.NetworkState;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.model.ReadState;
import cn.elvetro.manga.util.ExclusiveKeyLock;
import cn.elvetro.manga.util.FileUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ChapterPageLoader extends ExclusiveKeyLock<String> {

    /**
     * Created at class load; the private constructor keeps this the only instance.
     */
    private static ChapterPageLoader instance = new ChapterPageLoader();

    private ChapterRepository remoteLoader;
    private ItemCache lruCache;

    private ChapterPageLoader() {
        remoteLoader = new ChapterRepository();
        // Constructed with capacity 5 and keyed by ChapterIndexKey, which combines comic id,
        // chapter number and version.
        lruCache = new ItemCache(5);
    }

    /**
     * Version-independent lookup in three steps: index2.dat in the download picture directory,
     * then index2.dat under the relative path BookLibrary recorded for this chapter, then the
     * older index.dat format in the download directory. The first non-null result wins. An empty
     * directory string ends the search at once with null.
     */
    private ChapterIndex loadCachedIndex(final int comicId, final int chapterNo) {
        final String baseDir = AppPaths.getDownloadPicDir(comicId, chapterNo);
        if (baseDir.equals("")) return null;

        ChapterIndex index = CacheReader.loadFile(comicId, chapterNo, baseDir + "index2.dat");
        if (index != null) return index;

        final BookLibrary library = BookLibrary.getInstance();
        final DownloadInfoDao.DownloadInfo save = library.findByKey(comicId, chapterNo);
        // Without a library record the search goes straight to the index.dat fallback.
        if (save != null) {
            final String path = FileUtils.joinPath(save.relaPath, "index2.dat");
            if (!TextUtils.isEmpty(path)) {
                index = CacheReader.loadFile(comicId, chapterNo, path);
                if (index != null) return index;
            }
        }

        index = readIndexFile(comicId, chapterNo, baseDir + "index.dat");
        return index;
    }

    /**
     * Loads the cached index2.dat for this exact version. A paid index is returned only to the
     * logged-in user whose id is stored in it. When there is a network (level not 0), a remote
     * refresh is tried, and a non-null remote result replaces the cached one.
     */
    private ChapterIndex loadIndexForVersion(final int comicId, final int chapterNo, final int chapterVersion) {
        ChapterIndex index = null;
        ChapterIndex remoteIndex = null;

        // An empty cache directory string skips both the file read and the remote refresh, so the
        // method returns null.
        final String indexDir = AppPaths.getCacheDirByIds(comicId, chapterNo, chapterVersion);
        if (!indexDir.equals("")) {
            index = CacheReader.loadFile(comicId, chapterNo, indexDir + "index2.dat");
            if (index != null && index.paid) {
                // The rejection happens before any remote refresh, so a paid index stored for
                // another user never leads to a network request.
                if (!UserSession.getInstance().isLoggedIn() || index.userId != UserSession.getInstance().getUserInfo().getUserId())
                    return null;
            }
            if (index != null && NetworkState.getInstance().getNetworkType() != 0) {
                // The cached indexVersion is sent as the client version. The fetcher can return
                // null without a request when it recorded a recent failure, and the cached index
                // then stands.
                remoteIndex = PageIndexFetcher.fetchRemoteIndex(comicId, chapterNo, chapterVersion, index.indexVersion);
            }
        }

        if (remoteIndex != null) index = remoteIndex;

        return index;
    }

    /**
     * Reads the legacy format. Returns null when the file is absent, when parseStream reports
     * failure, or when opening or reading throws. The finally block closes the stream even if
     * parsing throws.
     */
    private ChapterIndex readIndexFile(final int comicId, final int chapterNo, final String path) {
        final File file = new File(path);
        if (!file.exists()) return null;

        final ChapterIndex index = new ChapterIndex();
        try {
            final InputStream inputStream = new BufferedInputStream(new FileInputStream(path));
            boolean isOK;
            try {
                isOK = index.parseStream(comicId, chapterNo, inputStream);
            } finally {
                inputStream.close();
            }

            if (isOK) {
                return index;
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        return null;
    }

    public static ChapterPageLoader getInstance() {
        return instance;
    }

    /**
     * Outcome of loadPageData. elapsed is the milliseconds spent in the successful step only, and
     * source tags that step: 2 for archive, 1 for disk index files, 3 for repository. When every
     * step fails, index stays null and source stays 0.
     */
    class LoadResult {
        public long elapsed = 0;
        public int source = 0;
        public ChapterIndex index = null;
    }

    /**
     * Steps run in order, and the first non-null index returns at once, so later steps never run
     * after a hit. Timing uses elapsedRealtime, which is monotonic, so wall-clock changes do not
     * skew elapsed.
     */
    private LoadResult loadPageData(final int comicId, final int chapterNo, final int chapterVersion, final NetworkCheck listener) {
        final LoadResult result = new LoadResult();

        {
            final long beginTime = SystemClock.elapsedRealtime();
            final ArchiveManager archiveManager = ArchiveManager.getInstance();
            final ChapterIndex index = archiveManager.loadIndex(comicId, chapterNo);
            if (index != null) {
                result.index = index;
                result.elapsed = SystemClock.elapsedRealtime() - beginTime;
                result.source = 2;
                return result;
            }
        }

        {
            final long beginTime = SystemClock.elapsedRealtime();
            ChapterIndex index = loadCachedIndex(comicId, chapterNo);
            if (index != null) result.index = index;
            // The per-version cache is tried only when the version-independent files yield
            // nothing.
            if (result.index == null) {
                index = loadIndexForVersion(comicId, chapterNo, chapterVersion);
                if (index != null) result.index = index;
            }

            if (result.index != null) {
                result.elapsed = SystemClock.elapsedRealtime() - beginTime;
                result.source = 1;
                return result;
            }
        }


        {
            final long beginTime = SystemClock.elapsedRealtime();
            // Last resort: the repository is asked with -1 as the client index version. A hit here
            // is the only load that getPage reports with its elapsed time.
            final ChapterIndex chapter = remoteLoader.getChapter(comicId, chapterNo, -1, chapterVersion, true);
            if (chapter != null) {
                result.source = 3;
                result.index = chapter;
                result.elapsed = SystemClock.elapsedRealtime() - beginTime;
                return result;
            }
        }

        {
            // Reached only after all three sources fail. The result is returned with a null index
            // either way; the posted event only carries the failure details out.
            final Index2Info info = Index2Info.load(comicId, chapterNo, chapterVersion);
            if (info != null && info.errCode == 1) {
                final Bundle extra = new Bundle();
                extra.putInt("price_rmb", info.price);
                extra.putInt("original_price_rmb", info.originalPrice);
                extra.putInt("price_buka", info.reducedPrice);
                extra.putInt("original_price_buka", info.originalReducedPrice);
                extra.putInt("balance", info.balance);
                extra.putInt("vip_status", info.vipStatus);
                extra.putDouble("vip_discount", info.vipDiscount);
                extra.putBoolean("is_super_manga", info.superManga);
                extra.putString("task_text", info.missionText);
                extra.putInt("task_ctrl_type", info.missionCtrlType);
                extra.putString("task_ctrl_param", info.missionCtrlParam);
                // ReadState fields carry the request: index is 2, total holds comicId, state holds
                // chapterNo, error holds chapterVersion, and the price details travel in extras.
                final ReadState state = new ReadState();
                state.index = 2;
                state.total = comicId;
                state.state = chapterNo;
                state.error = chapterVersion;
                state.extras = extra;
                EventBus.getDefault().post(state);
            }
        }

        return result;
    }

    /**
     * The lock key joins the three ids, for example "12,3,1" for comic 12, chapter 3, version 1.
     * When the lock cannot be acquired the method returns null without touching the cache. On both
     * the cache-hit path and the load path the lock is released before returning.
     */
    public ChapterIndex getPage(final int comicId, final int chapterNo, final int chapterVersion, final NetworkCheck listener) {
        ChapterIndex result = null;

        // 控制加载任务锁
        final String lockKey = String.format("%d,%d,%d", comicId, chapterNo, chapterVersion);
        if (!acquireLock(lockKey)) {
            return null;
        }

        result = (ChapterIndex) lruCache.get(new ChapterIndexKey(comicId, chapterNo, chapterVersion));
        if (result == null) {
            final LoadResult res = loadPageData(comicId, chapterNo, chapterVersion, listener);
            if (res.index != null) {
                result = res.index;

                // lastIndex is overwritten with the requested version on the same object that goes
                // into the cache and back to the caller.
                result.lastIndex = chapterVersion;
                lruCache.put(result);

                // report
                if (res.source == 3) {
                    IndexReporter.reportIndexVisit(1, res.elapsed, res.source);
                }
            } else {
                // A complete miss is reported as kind 2 with zero time and source 3.
                IndexReporter.reportIndexVisit(2, 0, 3);
            }
        }

        releaseLock(lockKey);
        return result;
    }

    /**
     * Times the whole getPage call, including the lock and the cache lookup. It reports 1 when an
     * index came back and 2 for null, and a busy lock also counts as null.
     */
    public ChapterIndex getPageWithCallback(final int comicId, final int chapterNo, final int chapterVersion,
                                     final NetworkCheck listener, final ProgressListener callback) {
        final long beginTime = SystemClock.elapsedRealtime();
        final ChapterIndex result = getPage(comicId, chapterNo, chapterVersion, listener);
        if (callback != null) {
            callback.onProgress(result == null ? 2 : 1, SystemClock.elapsedRealtime() - beginTime);
        }
        return result;
    }

    /**
     * Empties the in-memory index cache and the archive manager's caches; files on disk are not
     * touched.
     */
    public void clear() {
        lruCache.clear();
        ArchiveManager.getInstance().clearCaches();
    }
}
