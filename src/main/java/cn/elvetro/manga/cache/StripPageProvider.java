/*
 * Presents one or more chapters as a run of whole pages, where each position is one decoded page
 * image from PageCache rather than a clip. pageMap holds one span per chapter, and range holds the
 * valid positions. getPageRef anchors a chapter at 1..pageCount, and extendEnd/extendStart,
 * serving as save and clean tasks, add the next or previous chapter. getPage returns the full
 * bitmap, plus for pages whose entry kind is 1 the vertical bands its clips cover, and can trim
 * the border around them.
 */
package cn.elvetro.manga.cache;

import android.graphics.Rect;

import cn.elvetro.manga.util.IntPoint;

public class StripPageProvider implements PageStore {

    /**
     * Tagged 1 by getSlot. offset is the page number within the chapter and is passed straight to
     * PageCache as the group. groupLength is the chapter's page count.
     */
    public static class StripPageSlot extends PageRef {
        public int chapterId;
        public int chapterNo;
        public int offset;
        public int version;
        public int groupLength;
    }

    NetworkCheck primaryListener = null;
    NetworkCheck preloadListener = null;
    ProgressListener listener = null;

    private int chapterId = 0;
    private boolean removeBorder = false;
    private IntPoint range = new IntPoint();
    PageSpanMap<Integer> pageMap = new PageSpanMap<>();

    /**
     * range is empty (0..-1) until getPageRef anchors a chapter.
     */
    StripPageProvider() {
        range.x = 0;
        range.y = -1;
    }

    /**
     * Builds a fresh slot from the span covering pos; returns null outside range or when no span
     * covers it.
     */
    private synchronized StripPageSlot getSlot(final int pos) {
        StripPageSlot slot = null;

        if (pos >= range.x && pos <= range.y) {
            PageSpanMap<Integer>.Span span = pageMap.findAt(pos);
            if (span != null) {
                slot = new StripPageSlot();
                slot.index = 1;
                slot.chapterId = chapterId;
                slot.chapterNo = span.value;
                slot.offset = span.offset;
                slot.groupLength = span.length;
                slot.version = span.version;
            }
        }

        return slot;
    }

    @Override
    public PageResult getPage(final int pos) {
        final StripPageSlot slot = getSlot(pos);
        if (slot == null) return null;

        // Rejects offsets outside the chapter before any decoding work.
        if (slot.offset < 0 || slot.offset >= slot.groupLength) return null;

        final PageCache cache = PageCache.getInstance();
        DecodedPage pageInfo = null;
        {
            // The image is fetched before the index, so when the index lookup below returns null a
            // page still comes back, with pieces left unset.
            pageInfo = cache.getPageInfo(slot.chapterId, slot.chapterNo,
                                         slot.offset, slot.version, false, true, primaryListener);
            if (pageInfo == null || pageInfo.bitmap == null) {
                return null;
            }
        }

        final PageResult result = new PageResult();

        result.bitmap = pageInfo.bitmap;
        result.clipRect = new Rect(0, 0, pageInfo.bitmap.getWidth(), pageInfo.bitmap.getHeight());
        // The decoded page's sourceId and label are passed through as the page number and path.
        result.pageNo = pageInfo.sourceId;
        result.path = pageInfo.label;

        {
            final ChapterPageLoader manager = ChapterPageLoader.getInstance();
            final ChapterIndex index = manager.getPage(slot.chapterId, slot.chapterNo, slot.version, primaryListener);
            if (index != null) {
                // Pages of kind 1 get their clip bands computed; any other kind gets one band
                // spanning the full bitmap height.
                int viewType = index.getEntryKind(slot.offset);
                if (viewType == 1) {
                    final ChapterIndex.Clip[] clips = index.getClipsInGroup(slot.offset);
                    if (clips != null) {
                        final RangeList ranges = new RangeList();
                        final Rect rect = new Rect(0, 0, 0, 0);
                        // Each clip adds its scaled vertical span to ranges and grows rect. rect
                        // starts empty, and Rect.union on an empty rect takes the first clip's
                        // bounds. For example, clips spanning 100..500 and 600..900 at scale 2
                        // give bands 50..250 and 300..450 and a rect top of 50.
                        for (int i=0; i<clips.length; i++) {
                            // apply scale
                            ranges.addRange((int) (clips[i].top / pageInfo.scale), (int) (clips[i].bottom / pageInfo.scale));
                            rect.union((int) (clips[i].left / pageInfo.scale), (int) (clips[i].top / pageInfo.scale),
                                       (int) (clips[i].right / pageInfo.scale), (int) (clips[i].bottom / pageInfo.scale));
                        }
                        // With border removal, the union is padded by 8 pixels on each side and
                        // intersected with the full bitmap, so the padding never reaches past the
                        // image. The bands are then shifted by the padded top, 42 in the example
                        // above.
                        if (removeBorder) {
                            // add padding
                            rect.left -= 8;
                            rect.top -= 8;
                            rect.right += 8;
                            rect.bottom += 8;
                            rect.intersect(result.clipRect);

                            result.clipRect = rect;
                            result.pieces = ranges.getShiftedRanges(rect.top);
                        } else {
                            // Without border removal, clipRect stays the full bitmap and the bands
                            // are shifted by 0.
                            result.pieces = ranges.getShiftedRanges(0);
                        }
                    }
                } else {
                    // One band from 0 to the bitmap height.
                    result.pieces = new IntPoint[] { new IntPoint(0, result.clipRect.height()) };
                }
            }
        }

        return result;
    }

    @Override
    public PageState getPageRef(final PageRef page) {
        // Only references tagged 1, which this provider's getSlot produces, are accepted.
        if (page.index != getSize()) return null;

        final StripPageSlot slot = (StripPageSlot) page;
        // Chapter already mapped and position inside range: the layout is kept and changed is
        // false.
        if (slot.chapterId == chapterId) {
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

        final PageState state = new PageState();
        final ChapterPageLoader manager = ChapterPageLoader.getInstance();
        // The callback reports the load outcome even when the offset check below then rejects the
        // slot.
        final ChapterIndex chapterIndex = manager.getPageWithCallback(slot.chapterId, slot.chapterNo, slot.version, primaryListener, listener);

        if (chapterIndex == null) {
            return null;
        }

        // Rebuilds around this chapter: 25 pages with offset 0 give range 1..25 and position 1. An
        // out-of-range offset returns status Integer.MAX_VALUE - 2 and changes nothing.
        if (slot.offset >= 0 && slot.offset < chapterIndex.getPageCount()) {
            chapterId = slot.chapterId;
            range.x = 1;
            range.y = chapterIndex.getPageCount();

            pageMap.clear();
            pageMap.addFirst(range.x, slot.chapterNo, chapterIndex.getPageCount(), slot.version);

            state.status = 0;
            state.position = slot.offset + 1;
            state.changed = true;
            state.minPos = range.x;
            state.maxPos = range.y;
        } else {
            state.status = Integer.MAX_VALUE - 2;
        }

        return state;
    }

    /**
     * The next chapter's pages follow range.y: with range 1..25 and 18 pages, the new span starts
     * at 26 and range.y becomes 43. A 0 from getNextPage means there is no next chapter. The
     * return value is the live range object.
     */
    public IntPoint extendEnd(final NetworkCheck primaryListener) {
        IntPoint result = null;
        StripPageSlot slot = getSlot(range.y);
        if (slot != null) {
            ChapterOrderManager orderManager;
            orderManager = ChapterOrderManager.getInstance();
            int lastChapterNo = orderManager.getNextPage(slot.chapterId, slot.chapterNo, primaryListener);
            if (lastChapterNo != 0) {
                final ChapterPageLoader manager = ChapterPageLoader.getInstance();
                final ChapterIndex chapter = manager.getPage(slot.chapterId, lastChapterNo, slot.version, primaryListener);
                if (chapter != null) {
                    pageMap.addFirst(range.y + 1, lastChapterNo, chapter.getPageCount(), slot.version);
                    range.y += chapter.getPageCount();
                    result = range;
                }
            }
        }
        return result;
    }

    /**
     * The previous chapter's pages end just before range.x: 10 pages with range.x at 1 give a span
     * starting at -9 and range.x of -9.
     */
    public IntPoint extendStart(final NetworkCheck primaryListener) {
        IntPoint result = null;
        StripPageSlot slot = getSlot(range.x);
        if (slot != null) {
            ChapterOrderManager orderManager;
            orderManager = ChapterOrderManager.getInstance();
            int prevNo = orderManager.getPrevPage(slot.chapterId, slot.chapterNo, primaryListener);
            if (prevNo != 0) {
                final ChapterPageLoader manager = ChapterPageLoader.getInstance();
                final ChapterIndex chapter = manager.getPage(slot.chapterId, prevNo, slot.version, primaryListener);
                if (chapter != null) {
                    pageMap.addLast(range.x - chapter.getPageCount(), prevNo, chapter.getPageCount(), slot.version);
                    range.x -= chapter.getPageCount();
                    result = range;
                }
            }
        }
        return result;
    }

    /**
     * Drops the listeners and the page map and clears the shared page cache, chapter loader,
     * chapter order and archive caches.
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

    @Override
    public void load(NetworkCheck primaryListener, NetworkCheck preloadListener, ProgressListener listener) {
        this.primaryListener = primaryListener;
        this.preloadListener = preloadListener;
        this.listener = listener;
    }

    @Override
    public void rename(String key, String value) {
        // Any value other than "true" turns border removal off.
        if (key.equals("remove_border")) {
            this.removeBorder = value.equals("true");
        }
    }

    @Override
    public int getSize() {
        return 1;
    }

    @Override
    public PageRef getPageRefAt(int pos) {
        return getSlot(pos);
    }

    @Override
    public IntPoint getLoadTask() {
        return new IntPoint(range.x, range.y);
    }

    /**
     * Only asks PageCache whether the page is ready, using the preload listener; no index is
     * loaded.
     */
    @Override
    public void prefetch(int pos) {
        StripPageSlot slot = getSlot(pos);
        if (slot == null) return;

        if (slot.offset < 0 || slot.offset >= slot.groupLength) return;

        final PageCache cache = PageCache.getInstance();
        cache.isPageReady(slot.chapterId, slot.chapterNo, slot.offset, slot.version, false, false, preloadListener);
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
