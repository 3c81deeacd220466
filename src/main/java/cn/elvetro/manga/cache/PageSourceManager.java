/*
 * Singleton that opens page sources by path, picks the source type from the file-system kind and
 * extension, and caches up to three sources in SourceCache. A folder with index2.dat or index.dat
 * gets a ViewPageSource over the parsed index, or a FolderPageSource if parsing fails. Other
 * folders get a FolderPageSource, zip and rar files an ArchivePageSource, and buka files a
 * DatPageSource. A source whose readPage status is not 0 is closed and discarded.
 */
package cn.elvetro.manga.cache;

import cn.elvetro.manga.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PageSourceManager {
  public class OpenResult {
    /**
     * 1 means nothing was opened and 0 means success; other values come from readPage.
     */
    public int status = 1;
    public LocalPageSource source = null;

    public OpenResult() {
    }
  }

  private static PageSourceManager instance = new PageSourceManager();
  private SourceCache sourceCache = new SourceCache(3);

  private PageSourceManager() {
  }

  public static PageSourceManager getInstance() {
    return instance;
  }

  private String getExtension(String path) {
    int pos = path.lastIndexOf('.');
    if (pos < 0) {
      return "";
    }
    return path.substring(pos + 1);
  }

  /**
   * A negative index counts from the end. Example: "/a/12/34" splits into "", "a", "12", "34", so
   * -2 gives "12"; an out-of-range index gives def.
   */
  private String splitPart(String path, int index, String regex, String def) {
    String[] parts = path.split(regex);
    String result = def;
    if (parts == null) {
      return result;
    }
    if (index >= 0) {
      if (index < parts.length) {
        result = parts[index];
      }
    } else {
      int corrected = parts.length + index;
      if (corrected >= 0) {
        result = parts[corrected];
      }
    }
    return result;
  }

  /**
   * Takes the volume from the parent folder name and the page from the last name. Example:
   * "/x/123/456" gives 123 and 456; a trailing slash makes no difference because split drops
   * trailing empty strings. Returns null when neither index file parses.
   */
  private ChapterIndex openArchiveIndex(String path) {
    int volume = parseParentNumber(path);
    int page = parseLastNumber(path);
    String modernIndex = PathUtils.joinPath(path, "index2.dat");
    ChapterIndex index = null;
    if (FileUtils.fileExists(modernIndex)) {
      index = CacheReader.loadFile(volume, page, modernIndex);
    }
    if (index != null) {
      return index;
    }
    String legacyIndex = PathUtils.joinPath(path, "index.dat");
    if (FileUtils.fileExists(legacyIndex)) {
      index = new ChapterIndex();
      InputStream stream;
      try {
        stream = new BufferedInputStream(new FileInputStream(legacyIndex));
        if (!index.parseStream(volume, page, stream)) {
          index = null;
        }
        stream.close();
      } catch (FileNotFoundException e) {
        index = null;
      } catch (IOException e) {
        index = null;
      }
    }
    return index;
  }

  /**
   * Non-numeric text gives 0.
   */
  private int parseIntSafe(String value) {
    int result = 0;
    try {
      result = Integer.valueOf(value).intValue();
    } catch (NumberFormatException e) {
    }
    return result;
  }

  private int parseParentNumber(String path) {
    String part = splitPart(path, -2, "/", "0");
    return parseIntSafe(part);
  }

  private int parseLastNumber(String path) {
    String part = splitPart(path, -1, "/", "0");
    return parseIntSafe(part);
  }

  @SuppressWarnings("resource")
  public OpenResult open(String path, int vertical, int mode) {
    // Returns null rather than an OpenResult for a null or empty path.
    if (path == null || path.length() == 0) {
      return null;
    }
    LocalPageSource source;
    OpenResult result = new OpenResult();
    source = (LocalPageSource) sourceCache.get(path);
    // A cached source is returned with status 0 whatever vertical and mode are passed.
    if (source != null) {
      result.status = 0;
      result.source = source;
    } else {
      int status = 1;
      File target = new File(path);
      if (target.isDirectory()) {
        String indexPath = PathUtils.joinPath(path, "index2.dat");
        if (FileUtils.fileExists(indexPath)
            || FileUtils.fileExists(PathUtils.joinPath(path, "index.dat"))) {
          ChapterIndex index = openArchiveIndex(path);
          source = (index == null) ? new FolderPageSource() : new ViewPageSource(index);
          status = source.readPage(path, vertical, mode);
        } else {
          source = new FolderPageSource();
          status = source.readPage(path, vertical, mode);
        }
      } else if (target.isFile()) {
        String ext = getExtension(path);
        if (ext.equalsIgnoreCase("zip") || ext.equalsIgnoreCase("rar")) {
          source = new ArchivePageSource();
          status = source.readPage(path, vertical, mode);
        } else if (ext.equalsIgnoreCase("buka")) {
          source = new DatPageSource();
          status = source.readPage(path, vertical, mode);
        }
      }
      if (status != 0 && source != null) {
        source.close();
        source = null;
      }
      // A null source is stored too, but SourceCache never matches null, so a failed open is
      // retried next time.
      sourceCache.putIfAbsent(source, path);
      result.status = status;
      result.source = source;
    }
    return result;
  }

  public void clear() {
    sourceCache.clear();
  }
}
