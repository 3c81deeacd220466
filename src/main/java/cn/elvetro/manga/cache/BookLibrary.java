/*
 * Keeps an in-memory list of downloaded chapter records from DownloadInfoDao that have a relaPath,
 * which points at an archive file or picture folder. It answers lookups by path, by manga id, and
 * by manga and chapter id. init must run first to give reload a context. Until reload finds
 * records, books is null and every lookup returns null or does nothing. rescanFolders fills in
 * missing paths from files on disk and then reloads the list.
 */
package cn.elvetro.manga.cache;

import android.content.Context;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.DownloadInfoDao;
import cn.elvetro.manga.logic.DownloadInfoDao.DownloadInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class BookLibrary {

    /**
     * Eagerly created single instance; the private constructor keeps other code from making more.
     */
    private static BookLibrary instance = new BookLibrary();
    private BookLibrary() {

    }

    public static BookLibrary getInstance() {
        return instance;
    }

    /**
     * Public and replaced as a whole by reload, so a reference held by a caller can go stale after
     * a reload.
     */
    public ArrayList<DownloadInfo> books = null;
    private Context context = null;

    /**
     * Compares title with each record's relaPath, ignoring case, and returns the first match.
     * title must not be null once the list is loaded.
     */
    public DownloadInfo findByTitle(String title) {
        DownloadInfo rt = null;
        if ( null == books ) {
            return rt;
        }

        for ( DownloadInfo info : books ) {
            if ( info.relaPath.toLowerCase().equals(title.toLowerCase() ) ) {
                rt = info;
                break;
            }
        }

        return rt;
    }

    /**
     * Removes every in-memory record of the given manga; DownloadInfoDao is not touched.
     */
    public void removeBySource(int sid) {
        if ( null == books ) {
            return;
        }

        Iterator<DownloadInfo> it = books.iterator();
        while ( it.hasNext() ) {
            DownloadInfo dinfo = it.next();
            if ( dinfo.mangaId == sid ) {
                it.remove();
            }
        }
    }

    /**
     * Unlike removeBySource, stops after the first record that matches both ids.
     */
    public void removeByKey( int sid, int cid ) {
        if ( null == books ) {
            return;
        }

        Iterator<DownloadInfo> it = books.iterator();
        while ( it.hasNext() ) {
            DownloadInfo dinfo = it.next();
            if ( dinfo.mangaId == sid && dinfo.chapterId == cid ) {
                it.remove();
                break;
            }
        }
    }

    public void init(Context context) {
        // The application context is kept instead of the given one, so the long-lived singleton
        // does not hold a shorter-lived context.
        this.context = context.getApplicationContext();
        reload();
    }

    public DownloadInfo findByKey(int sid, int cid) {
        DownloadInfo rt = null;

        if ( null == books ) {
            return rt;
        }

        for ( DownloadInfo info : books ) {
            if ( info.mangaId == sid && info.chapterId == cid ) {
                rt = info;
                break;
            }
        }

        return rt;
    }

    /**
     * Returns null when nothing is loaded and an empty list when the manga has no records. The
     * result is a new list, so changing it does not change books.
     */
    public ArrayList<DownloadInfo> listBySource(int sid ) {
        ArrayList<DownloadInfo> list = null;
        if ( null == books ) {
            return list;
        }

        list = new ArrayList<DownloadInfo>();
        for ( DownloadInfo info : books ) {
            if ( info.mangaId == sid ) {
                list.add( info );
            }
        }

        return list;
    }

    /**
     * Does nothing without a context. books is reset to null first, so if the DAO is not ready or
     * the query returns null, lookups report nothing rather than stale records.
     */
    public void reload() {
        do {
            if ( null == context ) {
                break;
            }

            books = null;
            if ( DownloadInfoDao.getInstance().ensureReady( context ) ) {
                DownloadInfo[] archives = DownloadInfoDao.getInstance().queryWithRelaPath();
                if ( null != archives ) {
                    books = new ArrayList<DownloadInfo>();
                    for ( DownloadInfo info : archives ) {
                        books.add(info);
                    }
                }

                DownloadInfoDao.getInstance().flush();
            }
        } while ( false );

    }

    /**
     * For each record without a relaPath, an existing archive file is preferred over the picture
     * folder; when neither exists, the record is left as it is. The list is reloaded only when the
     * query returned records, and the DAO is flushed whenever it is ready.
     */
    public void rescanFolders( String dest ) {

        if ( DownloadInfoDao.getInstance().ensureReady( context ) ) {
            DownloadInfo[] entries = DownloadInfoDao.getInstance().queryWithoutRelaPath();
            if ( null != entries ) {
                for ( DownloadInfo dinfo : entries ) {
                    String picPath = AppPaths.getPicDirPath(dest, dinfo.mangaId, dinfo.chapterId);
                    String archive = AppPaths.getDownloadFilePathFor(dest, dinfo.mangaId, dinfo.chapterId);
                    File f1 = new File ( picPath );
                    File f2 = new File ( archive );

                    if ( f2.exists() && f2.isFile() ) {
                        DownloadInfoDao.getInstance().updateRelaPath( dinfo.mangaId, dinfo.chapterId, archive );
                    } else if ( f1.exists() && f1.isDirectory() ) {
                        DownloadInfoDao.getInstance().updateRelaPath( dinfo.mangaId, dinfo.chapterId, picPath );
                    }
                }

                reload();
            }
            DownloadInfoDao.getInstance().flush();
        }
    }
}
