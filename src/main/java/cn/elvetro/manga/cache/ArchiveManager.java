/*
 * Resolves a volume and page pair to a pack file on disk and reads chapter indexes and named
 * entries from it. Each public call goes through getBook, which checks a static IndexCache of
 * opened PackHeader objects and otherwise resolves a path with findBookPath. findBookPath checks
 * an ImageCache of earlier lookups, then a download-folder path, then BookLibrary. Both caches
 * hold five entries and are emptied together by clearCaches.
 */
package cn.elvetro.manga.cache;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.DownloadInfoDao;
import cn.elvetro.manga.util.PackHeader;
import cn.elvetro.manga.util.ZipDataLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ArchiveManager {
  private static ArchiveManager instance = new ArchiveManager();
  private static IndexCache indexCache = new IndexCache(5);
  private static ImageCache imageCache = new ImageCache(5);

  public static ArchiveManager getInstance() {
    return instance;
  }

  @SuppressWarnings("resource")
  private PackHeader openBook(String path) {
    PackHeader book = new PackHeader();
    if (book.open(path)) {
      return book;
    }
    book = null;
    return book;
  }

  /**
   * Returns a cached header when one matches the pair; otherwise it opens the resolved path and
   * caches the result. Returns null when no path is found or the open fails.
   */
  private PackHeader getBook(int volume, int page) {
    PackHeader book = indexCache.get(new IndexKey(volume, page));
    if (book != null) {
      return book;
    }
    String path = findBookPath(volume, page);
    if (path == null) {
      book = null;
      return book;
    }
    book = openBook(path);
    if (book != null) {
      indexCache.put(book);
    } else {
      book = null;
    }
    return book;
  }

  /**
   * The result of a lookup is cached even when it is null. A later call for the same pair then
   * returns null without checking the disk or the library again, until the entry is evicted or
   * cleared.
   */
  private String findBookPath(int volume, int page) {
    if (volume == 0 || page == 0) {
      return null;
    }

    String path;
    CachedImage cached = imageCache.get(new ImageKey(volume, page));
    if (cached != null) {
      path = cached.path;
    } else {
      path = buildBookPath(volume, page);
      if (path == null) {
        DownloadInfoDao.DownloadInfo download = BookLibrary.getInstance().findByKey(volume, page);
        if (download != null) {
          path = download.relaPath;
        }
      }
      imageCache.put(new CachedImage(volume, page, path));
    }
    return path;
  }

  /**
   * Example: if the download folder for the volume is "/d/7/" and page is 12, the candidate is
   * "/d/7/12.buka"; a missing file gives null.
   */
  private String buildBookPath(int volume, int page) {
    String path = String.format("%s%d%s", AppPaths.getDownloadDirById(volume),
        page, ".buka");
    if (!new File(path).exists()) {
      return null;
    }
    return path;
  }

  /**
   * Tries index2.dat first, decoded by a ZipDataLoader keyed with the same pair and parsed as
   * text. If that entry is absent or fails, its stream is closed and index.dat is parsed as a
   * stream instead.
   */
  public ChapterIndex loadIndex(int volume, int page) {
    ChapterIndex result;
    PackHeader book;
    result = null;

    book = getBook(volume, page);
    if (book == null) {
      return result;
    }
    InputStream stream;
    stream = book.openEntry("index2.dat");
    if (stream != null) {
      ZipDataLoader loader = new ZipDataLoader();
      loader.setKey(volume, page);
      if (loader.loadFromStream(stream)) {
        ChapterIndex index = new ChapterIndex();
        if (index.parseText(volume, page, loader.toString())) {
          return index;
        }
      }
      try {
        stream.close();
      } catch (IOException e2) {
      }
    }

    stream = book.openEntry("index.dat");
    if (stream != null) {
      ChapterIndex index = new ChapterIndex();
      if (index.parseStream(volume, page, stream)) {
        result = index;
      } else {
        try {
          stream.close();
        } catch (IOException e3) {
        }
      }
    }
    return result;
  }

  public InputStream openEntry(int volume, int page, String entryName) {
    PackHeader book = getBook(volume, page);
    return (book == null ? null : book.openEntry(entryName));
  }

  public void clearCaches() {
    indexCache.clear();
    imageCache.clear();
  }

  public boolean hasEntry(int volume, int page, String entryName) {
    PackHeader book = getBook(volume, page);
    return (book == null ? false : book.hasEntry(entryName));
  }
}
