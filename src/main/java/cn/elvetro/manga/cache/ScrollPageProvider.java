/*
 * Pages through one locally opened chapter identified by a string key, mapping 1-based positions
 * to the 0-based page indexes of a LocalPageSource. The source is fetched from PageSourceManager
 * on every call, passing the vertical and right-to-left modes set through rename. Only one chapter
 * is shown at a time: the save and clean tasks return null, so the range never grows, and prefetch
 * does nothing.
 */
package cn.elvetro.manga.cache;

import cn.elvetro.manga.util.IntPoint;

public class ScrollPageProvider implements PageStore {

    public static class ScrollPageSlot extends PageRef {
        public String chapterKey;
        public int pageIndex;
        public int pageCount;
        public String fileName;
    }

    /**
     * An empty key means no chapter is open, and getPage returns null.
     */
    private String currentKey = "";
    private IntPoint range = new IntPoint();
    private int vertMode = 0;
    private int r2lMode = 1;

    public ScrollPageProvider() {
    }

    private LocalPageSource getChapter(final String key) {
        PageSourceManager.OpenResult result = PageSourceManager.getInstance().open(key, vertMode, r2lMode);
        if (result == null) {
            return null;
        } else {
            return result.source;
        }
    }

    @Override
    public PageResult getPage(int pos) {
        PageResult result = null;
        if (!currentKey.equals("")) {
            LocalPageSource chapter = getChapter(currentKey);
            if (chapter != null) {
                result = chapter.getPage(pos - 1);
            }
        }
        return result;
    }

    @Override
    public PageState getPageRef(PageRef page) {
        if (page.index != getSize()) return null;

        LocalPageSource chapter = null;
        final ScrollPageSlot slot = (ScrollPageSlot) page;
        // A file name, when given, replaces pageIndex with that file's position in the chapter. A
        // negative lookup result keeps the old pageIndex.
        if (slot.fileName != null) {
            chapter = getChapter(slot.chapterKey);
            if (chapter != null) {
                final int pageIndex = chapter.findPage(slot.fileName);
                if (pageIndex >= 0) {
                    slot.pageIndex = pageIndex;
                }
            }
        }

        // Same chapter and a position inside range: the position is reported and nothing is reset.
        if (slot.chapterKey.equals(currentKey)) {
            int pos = slot.pageIndex + 1;
            if (pos >= range.x && pos <= range.y) {
                final PageState state = new PageState();
                state.status = 0;
                state.position = pos;
                state.changed = false;
                state.minPos = range.x;
                state.maxPos = range.y;
                return state;
            }
        }
        if (chapter == null) {
            chapter = getChapter(slot.chapterKey);
        }
        if (chapter == null) {
            return null;
        }

        // Switches to the slot's chapter with positions 1..page count. A 40-page chapter with
        // pageIndex 9 gives range 1..40 and position 10.
        currentKey = slot.chapterKey;
        range.x = 1;
        range.y = chapter.getCount();

        final PageState state = new PageState();
        state.status = 0;
        state.position = slot.pageIndex + 1;
        state.changed = true;
        state.minPos = range.x;
        state.maxPos = range.y;

        return state;
    }

    @Override
    public void clear() {
        PageSourceManager.getInstance().clear();
    }

    @Override
    public void load(NetworkCheck primaryListener, NetworkCheck preloadListener, ProgressListener listener) {
        // do nothing here
    }

    @Override
    public void rename(String key, String value) {
        // Unknown keys and values outside the accepted sets are ignored, so parseInt only ever
        // sees one of the listed digits.
        if (key.equals("r2l")) {
            if (value.equals("0") || value.equals("1") || value.equals("2")) {
                r2lMode = Integer.parseInt(value);
            }
        } else if (key.equals("vert")) {
            if (value.equals("1") || value.equals("2")) {
                vertMode = Integer.parseInt(value);
            }
        }
    }

    @Override
    public int getSize() {
        return 4;
    }

    @Override
    public PageRef getPageRefAt(int pos) {
        // Tagged 4 to match getSize, so getPageRef accepts it. pageCount is range.y - range.x + 1,
        // for example 40 for 1..40.
        ScrollPageSlot slot = new ScrollPageSlot();
        slot.index = 4;
        slot.chapterKey = currentKey;
        slot.pageIndex = pos - 1;
        slot.pageCount = range.y - range.x + 1;
        return slot;
    }

    @Override
    public IntPoint getLoadTask() {
        return new IntPoint(range.x, range.y);
    }

    @Override
    public void prefetch(int pos) {
    }

    @Override
    public IntPoint getSaveTask() {
        return null;
    }

    @Override
    public IntPoint getCleanTask() {
        return null;
    }
}
