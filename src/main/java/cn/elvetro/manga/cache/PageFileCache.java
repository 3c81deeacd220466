/*
 * Downloads chapter page images into a local cache folder and returns the cached file. Each call
 * looks up the page link through ChapterPageLoader using the source id, chapter id and insert
 * index. The file is named from the MD5 of the link's URL plus the URL's extension, so the same
 * URL always maps to the same file. getCachedFile checks the disk first and calls cacheFile to
 * download only when needed.
 */
package cn.elvetro.manga.cache;

import android.text.TextUtils;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.HttpDownloader;
import cn.elvetro.manga.util.Md5Util;

import java.io.File;

public class PageFileCache {
    /**
     * The holder class creates the instance on the first getInstance call.
     */
    private static class InstanceHolder {
        private static PageFileCache instance = new PageFileCache();
    }

    private PageFileCache (){

    }

    public static PageFileCache getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Returns null when the chapter index or page link cannot be found, when the file is missing
     * and onlyIfCached is set, or when the download fails; otherwise returns the cached file.
     */
    public File getCachedFile ( int sour, int chap, int insert, final int priority, boolean onlyIfCached, final NetworkCheck cancel) {
        File file = null;

        do {
            ChapterIndex iterator = ChapterPageLoader.getInstance().getPage(sour, chap, priority, cancel);
            if ( null == iterator ) {
                break;
            }

            if ( null == iterator.getInsert(insert) ) {
                break;
            }

            String name = buildPath ( sour, chap, insert, priority, cancel );
            if ( !FileUtils.fileExists( name ) ) {
                // not on disk yet: download it unless only a cached copy is wanted
                if ( onlyIfCached ) {
                    break;
                }

                if ( !cacheFile ( sour, chap, insert, priority, cancel ) ) {
                    break;
                }
            }

            file = new File( name );
        } while ( false );

        return file;
    }

    /**
     * Synchronized on the single instance, so downloads through this method run one at a time.
     * Returns true only when the download returned 0.
     */
    public synchronized boolean cacheFile( int sour, int chap, int insert, final int priority, final NetworkCheck cancel ) {
        boolean bRet = true;

        do {
            ChapterIndex.PageLink link = lookupEntry(sour, chap, insert, priority, cancel);
            if ( null == link ) {
                bRet = false;
                break;
            }

            if ( TextUtils.isEmpty(link.url) ) {
                bRet = false;
                break;
            }

            String name = buildPath( sour, chap, insert, priority, cancel );
            // The target file is created before the download starts.
            FileUtils.createFileIfMissing( name );
            int ret = HttpDownloader.downloadViaTemp( link.url, name, true );
            if ( 0 != ret  ) {
                // 1: a complete copy is already there, so it is kept
                if ( 1 != ret ) {
                    // On any other failure the file is deleted, so getCachedFile does not later
                    // treat a partial copy as cached.
                    new File( name ).delete();
                }
                bRet = false;
            }
        } while ( false );

        return bRet;
    }


    /**
     * Returns null when the link or its URL is missing. The result is getHiddenLogoDir() followed
     * directly by the MD5 value of the URL, plus "." and the extension when the URL has one.
     */
    public String buildPath( int sour, int chap, int insert, final int priority, final NetworkCheck cancel ) {
        String name = null;

        do {
            ChapterIndex.PageLink link = lookupEntry(sour, chap, insert, priority, cancel);
            if ( null == link ) {
                break;
            }

            if ( TextUtils.isEmpty(link.url) ) {
                break;
            }

            String md5 = Md5Util.md5(link.url);
            String ext = FileUtils.getFileExtension(link.url);

            name = AppPaths.getHiddenLogoDir();
            name += md5;
            if ( !TextUtils.isEmpty(ext) ) {
                name += "." + ext;
            }
        } while ( false );

        return name;
    }

    /**
     * Fetches the chapter index from ChapterPageLoader on every call. Returns the link at position
     * insert, or null when there is no index.
     */
    public ChapterIndex.PageLink lookupEntry( int sour, int chap, int insert, final int priority, final NetworkCheck cancel ) {
        ChapterIndex.PageLink link = null;

        do {
            ChapterIndex index = ChapterPageLoader.getInstance().getPage(sour, chap, priority, cancel);
            if ( null == index ) {
                break;
            }

            link = index.getInsert( insert );
        } while ( false );

        return link;
    }
}
