/*
 * Presents a comic as a continuous run of clip positions, where each clip is a rectangle inside a
 * decoded page image of some chapter. pageMap maps position spans to chapter numbers of the single
 * current comic id, and range holds the first and last valid position. getPageRef anchors a
 * chapter at positions 1..clipCount, and extendEnd/extendStart, serving as save and clean tasks,
 * grow the run by whole neighbouring chapters. getPage resolves a position to its chapter index
 * through ChapterPageLoader, maps the clip to its clip group, fetches that group's bitmap from
 * PageCache and crops the clip out of it.
 */
package cn.elvetro.manga.cache;

import android.graphics.Bitmap;
import android.graphics.Rect;

import cn.elvetro.manga.util.IntPoint;

import java.util.LinkedList;

public class ImagePageProvider implements PageStore {

    /**
     * Reference to one clip position, tagged 2 to match getSize. offset is the clip number within
     * its chapter. group is the clip group remembered for that clip, 0 when unknown. groupLength
     * is the chapter's clip count taken from the span.
     */
    public static class PageSlot extends PageRef {
        public int chapterId;
        public int chapterNo;
        public int offset;
        public int group;
        public int version;
        public int groupLength;
    }

    NetworkCheck primaryListener = null;
    NetworkCheck preloadListener = null;
    ProgressListener listener = null;

    private int chapterId = 0;
    private IntPoint range = new IntPoint();
    PageSpanMap<Integer> pageMap = new PageSpanMap<>();
    LinkedList<PageSlot> slotList = new LinkedList<>();

    /**
     * range starts empty (0..-1), so getSlot rejects every position until getPageRef anchors a
     * chapter.
     */
    ImagePageProvider() {
        range.x = 0;
        range.y = -1;
    }

    /**
     * Linear search through at most ten entries. 0 means not remembered, so a stored group of 0 or
     * less cannot be told apart from a miss.
     */
    private synchronized int getCachedValue(final int cid, final int no, final int offset) {
        for (PageSlot entry : slotList) {
            if (entry.chapterId == cid && entry.chapterNo == no && entry.offset == offset) {
                return entry.group;
            }
        }
        return 0;
    }

    /**
     * New entries go to the front, and the list is trimmed to ten by dropping the oldest. An entry
     * already holding a positive group is left where it is, not moved forward.
     */
    private synchronized void putRecent(final int cid, final int no, final int offset, final int value) {
        if (getCachedValue(cid, no, offset) <= 0) {
            PageSlot entry = new PageSlot();
            entry.chapterId = cid;
            entry.chapterNo = no;
            entry.offset = offset;
            entry.group = value;
            slotList.addFirst(entry);
            if (slotList.size() > 10) {
                slotList.removeLast();
            }
        }
    }

    /**
     * Builds a fresh slot for a position inside range from the span covering it. Returns null when
     * pos is outside range or no span covers it.
     */
    private synchronized PageSlot getSlot(final int pos) {
        PageSlot slot = null;

        if (pos >= range.x && pos <= range.y) {
            PageSpanMap<Integer>.Span span = pageMap.findAt(pos);
            if (span != null) {
                slot = new PageSlot();
                slot.index = 2;
                slot.chapterId = chapterId;
                slot.chapterNo = span.value;
                slot.offset = span.offset;
                slot.group = getCachedValue(slot.chapterId, slot.chapterNo, slot.offset);
                slot.groupLength = span.length;
                slot.version = span.version;
            }
        }

        return slot;
    }

    private synchronized void clearSlots() {
        slotList.clear();
    }

    @Override
    public PageResult getPage(final int pos) {
        final PageSlot slot = getSlot(pos);
        if (slot == null) return null;

        // Guards the clips array access below: offset must be a valid clip number within the
        // chapter.
        if (slot.offset < 0 || slot.offset >= slot.groupLength) return null;

        final ChapterPageLoader loader = ChapterPageLoader.getInstance();
        final ChapterIndex pageIndex = loader.getPage(slot.chapterId, slot.chapterNo, slot.version, primaryListener);
        if (pageIndex == null) {
            return null;
        }

        final PageCache cache = PageCache.getInstance();
        // A negative clip group means the index cannot place this clip, so there is no image to
        // cut from.
        final int clipGroup = pageIndex.getClipGroup(slot.offset);
        if (clipGroup < 0) return null;

        // Recording the group here lets getSlot fill in the group for later references to this
        // clip.
        putRecent(slot.chapterId, slot.chapterNo, slot.offset, clipGroup);
        final DecodedPage pageInfo = cache.getPageInfo(slot.chapterId, slot.chapterNo, clipGroup, slot.version, false, true, primaryListener);
        if (pageInfo == null || pageInfo.bitmap == null) {
            return null;
        }

        final PageResult result = new PageResult();
        final ChapterIndex.Clip[] clips = pageIndex.clips;

        // Only a clip with positive width and height is cropped; otherwise the whole decoded
        // bitmap is returned.
        if (clips != null && clips[slot.offset].left < clips[slot.offset].right && clips[slot.offset].top < clips[slot.offset].bottom) {
            // Clip coordinates are divided by pageInfo.scale to get bitmap pixels. With scale 2, a
            // clip spanning x 200..800 maps to 100..400.
            final ChapterIndex.Clip clip = clips[slot.offset];
            // apply scale
            final Rect rect = new Rect((int) (clip.left / pageInfo.scale),   (int) (clip.top / pageInfo.scale),
                                       (int) (clip.right / pageInfo.scale),  (int) (clip.bottom / pageInfo.scale));
            // clamp to the bitmap bounds
            if (rect.left < 0)
                rect.left = 0;
            if (rect.top < 0)
                rect.top = 0;
            if (rect.right > pageInfo.bitmap.getWidth())
                rect.right = pageInfo.bitmap.getWidth();
            if (rect.bottom > pageInfo.bitmap.getHeight())
                rect.bottom = pageInfo.bitmap.getHeight();
            // After clamping, a clip lying wholly outside the bitmap has no width or height left,
            // and the result is null.
            if (rect.left >= rect.right || rect.top >= rect.bottom)
                return null;

            result.bitmap = Bitmap.createBitmap(pageInfo.bitmap, rect.left, rect.top, rect.width(), rect.height());
            // The cropped bitmap is returned whole, so its clip rectangle starts at 0,0.
            result.clipRect = new Rect(0, 0, rect.width(), rect.height());
        } else {
            result.bitmap = pageInfo.bitmap;
            result.clipRect = new Rect(0, 0, pageInfo.bitmap.getWidth(), pageInfo.bitmap.getHeight());
        }

        return result;
    }

    @Override
    public PageState getPageRef(final PageRef page) {
        // Only references tagged 2, which this provider's getSlot produces, are accepted; any
        // other returns null before the cast.
        if (page.index != getSize()) return null;

        ChapterIndex chapterIndex = null;
        final PageSlot slot = (PageSlot) page;

        // An offset of 0 means the position is located by group: the chapter is loaded and offset
        // becomes getGroupLength(slot.group). The loaded index is kept so the load further down is
        // skipped.
        if (slot.offset == 0) {
            final ChapterPageLoader manager = ChapterPageLoader.getInstance();
            final ChapterIndex chapter = manager.getPageWithCallback(slot.chapterId, slot.chapterNo, slot.version, primaryListener, listener);
            if (chapter == null) {
                return null;
            }

            slot.offset = chapter.getGroupLength(slot.group);
            chapterIndex = chapter;
        }

        if (slot.chapterId == chapterId) {
            // Integer.MAX_VALUE - 1 is the not-found value of indexOf. When the chapter is already
            // mapped and the position lies inside range, the layout is kept and changed is false.
            final int baseIndex = pageMap.indexOf(slot.chapterNo);
            if (baseIndex != Integer.MAX_VALUE - 1) {
                int pos = baseIndex + slot.offset;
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
        }

        if (chapterIndex == null) {
            final ChapterPageLoader manager = ChapterPageLoader.getInstance();
            chapterIndex = manager.getPageWithCallback(slot.chapterId, slot.chapterNo, slot.version, primaryListener, listener);
        }

        if (chapterIndex == null) {
            return null;
        }

        final PageState state = new PageState();

        // Otherwise the layout is rebuilt around this chapter: positions 1..clipCount, a single
        // span, and an empty recent-group list. For example, a chapter with 30 clips and offset 4
        // gives range 1..30 and position 5.
        if (slot.group >= 0 && slot.group < chapterIndex.getClipCount()) {
            chapterId = slot.chapterId;
            range.x = 1;
            range.y = chapterIndex.getClipCount();

            pageMap.clear();
            pageMap.addLast(range.x, slot.chapterNo, chapterIndex.getClipCount(), slot.version);

            clearSlots();

            state.status = 0;
            state.position = slot.offset + 1;
            state.changed = true;
            state.minPos = range.x;
            state.maxPos = range.y;
        } else {
            // A group outside the chapter's clip count gives status Integer.MAX_VALUE - 2 and
            // leaves range and pageMap unchanged.
            state.status = Integer.MAX_VALUE - 2;
        }

        return state;
    }

    /**
     * Appends the chapter after the last mapped one; getNextPage returns 0 when there is none.
     * With range 1..20 and a next chapter of 15 clips, a span starting at 21 is added and range.y
     * becomes 35. The return value is the live range object, or null when nothing was added.
     */
    public IntPoint extendEnd(final NetworkCheck primaryListener) {
        IntPoint result = null;
        PageSlot slot = getSlot(range.y);
        if (slot != null) {
            ChapterOrderManager orderManager;
            orderManager = ChapterOrderManager.getInstance();
            final int lastChapterNo = orderManager.getNextPage(slot.chapterId, slot.chapterNo, primaryListener);
            if (lastChapterNo != 0) {
                final ChapterPageLoader manager = ChapterPageLoader.getInstance();
                final ChapterIndex chapter = manager.getPage(slot.chapterId, lastChapterNo, slot.version, primaryListener);
                if (chapter != null) {
                    pageMap.addFirst(range.y + 1, lastChapterNo, chapter.getClipCount(), slot.version);
                    range.y += chapter.getClipCount();
                    result = range;
                }
            }
        }
        return result;
    }

    /**
     * Prepends the previous chapter so that its clips end right before range.x. With range.x at 1
     * and 12 clips, the span starts at -11 and range.x becomes -11, so positions can be zero or
     * negative.
     */
    public IntPoint extendStart(final NetworkCheck primaryListener) {
        IntPoint result = null;
        PageSlot slot = getSlot(range.x);
        if (slot != null) {
            ChapterOrderManager orderManager;
            orderManager = ChapterOrderManager.getInstance();
            int prevNo = orderManager.getPrevPage(slot.chapterId, slot.chapterNo, primaryListener);
            if (prevNo != 0) {
                final ChapterPageLoader manager = ChapterPageLoader.getInstance();
                final ChapterIndex chapter = manager.getPage(slot.chapterId, prevNo, slot.version, primaryListener);
                if (chapter != null) {
                    int newSize = chapter.getClipCount();
                    pageMap.addLast(range.x - newSize, prevNo, newSize, slot.version);
                    range.x -= newSize;
                    result = range;
                }
            }
        }
        return result;
    }

    /**
     * Drops the listeners and the page map. It also clears the shared page cache, chapter loader,
     * chapter order and archive caches, which other providers use too.
     */
    @Override
    public void clear() {
        primaryListener = null;
        preloadListener = null;
        listener = null;

        pageMap.clear();

        PageCache pageCache = PageCache.getInstance();
        pageCache.release();

        ChapterPageLoader chapterLoader = ChapterPageLoader.getInstance();
        chapterLoader.clear();

        ChapterOrderManager dao = ChapterOrderManager.getInstance();
        dao.clear();

        ArchiveManager archive = ArchiveManager.getInstance();
        archive.clearCaches();
    }

    /**
     * The listeners stored here are used by later getPage, prefetch and extend calls; until load
     * runs they are null.
     */
    @Override
    public void load(NetworkCheck primaryListener, NetworkCheck preloadListener, ProgressListener listener) {
        this.primaryListener = primaryListener;
        this.preloadListener = preloadListener;
        this.listener = listener;
    }

    @Override
    public void rename(String key, String value) {
        // no value to set
    }

    @Override
    public int getSize() {
        return 2;
    }

    @Override
    public PageRef getPageRefAt(int pos) {
        return getSlot(pos);
    }

    /**
     * Returns a copy, so callers cannot move range through it, unlike the live range that
     * extendEnd and extendStart return.
     */
    @Override
    public IntPoint getLoadTask() {
        return new IntPoint(range.x, range.y);
    }

    /**
     * Resolves the position the same way as getPage, but only asks PageCache whether the group's
     * image is ready, using the preload listener. Nothing is cropped or added to the recent list.
     */
    @Override
    public void prefetch(int pos) {
        PageSlot slot = getSlot(pos);
        if (slot == null) return;

        if (slot.offset < 0 || slot.offset >= slot.groupLength) return;

        final ChapterPageLoader loader = ChapterPageLoader.getInstance();
        final ChapterIndex pageIndex = loader.getPage(slot.chapterId, slot.chapterNo, slot.version, primaryListener);
        if (pageIndex == null) {
            return;
        }

        final PageCache cache = PageCache.getInstance();
        final int clipGroup = pageIndex.getClipGroup(slot.offset);
        if (clipGroup >= 0) {
            cache.isPageReady(slot.chapterId, slot.chapterNo, clipGroup, slot.version, false, false, preloadListener);
        }
    }

    /**
     * The save task grows the run forward by one chapter and the clean task grows it backward.
     */
    @Override
    public IntPoint getSaveTask() {
        return extendEnd(primaryListener);
    }

    @Override
    public IntPoint getCleanTask() {
        return extendStart(primaryListener);
    }
}
