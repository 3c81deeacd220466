/*
 * Presents the chapter archives of one directory as a single run of page positions for a reader.
 * getPageRef opens an entry and resets a window of positions covering its pages. getSaveTask grows
 * the window forward with the next archive in the sorted listing, and getCleanTask grows it
 * backward with the previous one. pageCache maps each position range to its archive name, and
 * getPage resolves a position through PageSourceManager. The r2l and vert settings from rename are
 * passed to every open.
 */
package cn.elvetro.manga.cache;

import cn.elvetro.manga.util.LabeledPoint;
import cn.elvetro.manga.util.IntPoint;

public class ComicPager implements PageStore {
  public static class PagerRequest extends PageRef {
    public String path;
    public String entryName;
    public int index2;
    public int offset;
    public String extraPath;
  }

  /**
   * Directory holding the archives currently mapped; empty until the first successful getPageRef.
   */
  private String currentPath = "";
  /**
   * x is the first and y the last position covered by pageCache; x can drop to zero or below as
   * earlier archives are prepended.
   */
  private IntPoint window = new IntPoint();
  private PageSpanMap<String> pageCache = new PageSpanMap<String>();
  /**
   * Sorted archive names of currentPath, used to find neighbours for the save and clean tasks.
   */
  private String[] entries = null;
  private int vertical = 0;
  private int rightToLeft = 1;

  private PageSourceManager.OpenResult openSource(String path) {
    return PageSourceManager.getInstance().open(path, vertical, rightToLeft);
  }

  // Maps a source open status to the status code reported in a page state.
  private int directionOffset(int direction) {
    switch (direction) {
      case 0:
        return 0;
      case 10:
        return Integer.MAX_VALUE - 5;
      case 11:
        return Integer.MAX_VALUE - 6;
      case 12:
        return Integer.MAX_VALUE - 4;
      default:
        return Integer.MAX_VALUE - 1;
    }
  }

  @Override
  public PageResult getPage(int index) {
    // Returns null when no span covers the index or nothing can be opened. A failed open yields a
    // PageResult carrying only the error code; otherwise the page comes from the span's source at
    // the span's offset.
    PageSpanMap<String>.Span cache = pageCache.findAt(index);
    final PageResult result = null;
    if (cache == null) {
      return result;
    }
    String path = PathUtils.joinPath(currentPath, cache.value);
    PageSourceManager.OpenResult opened = openSource(path);
    if (opened == null) {
      return result;
    }
    if (opened.status != 0) {
      PageResult tempResult = new PageResult();
      tempResult.errorCode = opened.status;
      return tempResult;
    }
    if (opened.source != null) {
      return opened.source.getPage(cache.offset);
    }
    return result;
  }


  @Override
  public PageState getPageRef(PageStore.PageRef indexRef) {
    final PageState result = null;
    String path;
    // Only refs tagged with getSize(), the value getPageRefAt stamps, are accepted; the cast below
    // relies on that.
    if (indexRef.index != getSize()) {
      return result;
    }
    PagerRequest request = (PagerRequest) indexRef;
    path = PathUtils.joinPath(request.path, request.entryName);
    int openStatus = 1;
    String[] newEntries = entries;
    LocalPageSource source = null;
    // When a page name is supplied, the source is opened first so index2 can be replaced by that
    // page's index; an unknown name keeps the given index2.
    if (request.extraPath != null) {
      PageSourceManager.OpenResult opened = openSource(path);
      if (opened != null) {
        openStatus = opened.status;
        source = opened.source;
        if (source != null) {
          int idx = opened.source.findPage(request.extraPath);
          if (idx >= 0) {
            request.index2 = idx;
          }
        }
      }
    }
    // In the same directory, an entry already mapped whose target position lies inside the window
    // is answered without reopening anything, and changed is false.
    if (request.path.equals(currentPath)) {
      int fpos = pageCache.indexOf(request.entryName);
      if (fpos != Integer.MAX_VALUE - 1) {
        fpos = request.index2 + fpos;
        if (fpos >= window.x && fpos <= window.y) {
          PageState newResult = new PageState();
          newResult.status = 0;
          newResult.path = path;
          newResult.position = fpos;
          newResult.changed = false;
          newResult.minPos = this.window.x;
          newResult.maxPos = this.window.y;
          return newResult;
        }
      }
    } else {
      newEntries = PathUtils.listArchives(request.path);
      if (newEntries == null) {
        return result;
      }
    }

    if (source == null) {
      PageSourceManager.OpenResult opened = openSource(PathUtils.joinPath(request.path, request.entryName));
      if (opened != null) {
        openStatus = opened.status;
        source = opened.source;
      }
    }
    // openStatus stays 1 when nothing was opened, so it falls into the default branch.
    int status = directionOffset(openStatus);
    if (source == null) {
      PageState newResult = new PageState();
      newResult.status = status;
      newResult.path = path;
      return newResult;
    }

    // Resets all state to the single requested archive. Example: 20 pages and index2 4 give a
    // window of 1 to 20 and position 5.
    currentPath = request.path;
    entries = newEntries;
    window.x = 1;
    window.y = source.getCount();
    pageCache.clear();
    pageCache.addFirst(window.x, request.entryName, window.y, 0);
    PageState newResult = new PageState();
    newResult.status = status;
    newResult.path = path;
    newResult.position = request.index2 + 1;
    newResult.changed = true;
    newResult.minPos = this.window.x;
    newResult.maxPos = this.window.y;
    return newResult;
  }

  @Override
  public void clear() {
    pageCache.clear();
    PageSourceManager.getInstance().clear();
  }

  @Override
  public void load(NetworkCheck normalToken, NetworkCheck fastToken,
      ProgressListener progress) {
  }

  @Override
  public void prefetch(int index) {
  }

  @Override
  public void rename(String param, String value) {
    // Values outside the listed strings are ignored. PageSourceManager returns a cached source for
    // a path as is, so a new setting only reaches sources opened afterwards.
    if (param.equals("r2l")) {
      if (value.equals("0") || value.equals("1") || value.equals("2")) {
        rightToLeft = Integer.parseInt(value);
      }
    } else if (param.equals("vert")) {
      if (value.equals("1") || value.equals("2")) {
        vertical = Integer.parseInt(value);
      }
    }
  }

  @Override
  public int getSize() {
    // Also serves as the tag that getPageRefAt writes and getPageRef checks.
    return 3;
  }

  @Override
  public PageRef getPageRefAt(int index) {
    PageSpanMap<String>.Span cache = pageCache.findAt(index);
    final PageRef result = null;
    if (cache == null) {
      return result;
    }
    PagerRequest indexRef = new PagerRequest();
    indexRef.index = 3;
    indexRef.path = currentPath;
    indexRef.entryName = cache.value;
    indexRef.index2 = cache.offset;
    // The span length is passed in offset so the caller knows how many pages the archive covers.
    indexRef.offset = cache.length;
    return indexRef;
  }

  @Override
  public IntPoint getLoadTask() {
    // Returns a copy, unlike the save and clean tasks, which hand back the window field itself.
    return new IntPoint(this.window.x, this.window.y);
  }

  @Override
  public IntPoint getSaveTask() {
    final IntPoint result = null;
    if (entries == null) {
      return result;
    }
    // Uses the archive at the last position and opens the entry that follows it in entries.
    PageSpanMap<String>.Span cache = pageCache.findAt(window.y);
    if (cache == null) {
      return result;
    }
    for (int i = 0; i < entries.length - 1; ++i) {
      if (!entries[i].equals(cache.value)) {
        continue;
      }
      String entry = entries[i+1];
      String path = PathUtils.joinPath(currentPath, entry);
      PageSourceManager.OpenResult opened = openSource(path);
      if (opened == null) {
        continue;
      }
      int openStatus = opened.status;
      LocalPageSource source = opened.source;
      // Status 1 skips the candidate; entries come from a directory listing, so no later name
      // matches and null results.
      if (openStatus == 1) {
        continue;
      }
      if (openStatus != 0) {
        LabeledPoint newResult = new LabeledPoint();
        newResult.index = openStatus;
        newResult.label = path;
        return newResult;
      }
      if (source != null) {
        int count = source.getCount();
        // Example: window 1 to 20 and a next archive of 15 pages add a span starting at 21, so y
        // becomes 35.
        pageCache.addFirst(window.y+1, entry, count, 0);
        window.y += count;
        return this.window;
      }
    }
    return result;
  }

  @Override
  public IntPoint getCleanTask() {
    final IntPoint result = null;
    if (entries == null) {
      return result;
    }
    // Mirrors getSaveTask, starting from the archive at the first position and opening the entry
    // before it.
    PageSpanMap<String>.Span cache = pageCache.findAt(window.x);
    if (cache == null) {
      return result;
    }
    for (int i = entries.length - 1; i > 0; --i) {
      if (!entries[i].equals(cache.value)) {
        continue;
      }
      String entry = entries[i-1];
      String path = PathUtils.joinPath(currentPath, entry);
      PageSourceManager.OpenResult opened = openSource(path);
      if (opened == null) {
        continue;
      }
      int openStatus = opened.status;
      LocalPageSource source = opened.source;
      if (openStatus == 1) {
        continue;
      }
      if (openStatus != 0) {
        LabeledPoint newResult = new LabeledPoint();
        newResult.index = openStatus;
        newResult.label = path;
        return newResult;
      }
      if (source != null) {
        int count = source.getCount();
        // Example: x at 1 and a previous archive of 10 pages add a span starting at -9, so x
        // becomes -9.
        pageCache.addLast(window.x-count, entry, count, 0);
        window.x -= count;
        return this.window;
      }
    }
    return result;
  }
}
