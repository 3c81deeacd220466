/*
 * Displays manga pages in a flip view backed by three reusable DoublePageView slots (previous,
 * current, next) whose halves are filled from a page provider. The flip view sees a fixed virtual
 * count; the adapter keeps currentIndex, the virtual page on screen, and pagePosition, the content
 * position in the current slot's first half, and maps between them. setTransition has to run
 * before showPage, since it stores the provider, creates the slots and attaches the adapter. Flips
 * and showPage rotate the slots and call requestPages; results come back through onPageLoaded, are
 * posted to the UI thread and placed into the matching half, while setPageRange sets the flip
 * limits.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.elvetro.common.widget.FlipView;
import cn.elvetro.manga.cache.PageStore;
import cn.elvetro.manga.cache.StripPageProvider;
import cn.elvetro.manga.logic.ReaderEvents;
import cn.elvetro.manga.logic.ReaderTypes;
import cn.elvetro.manga.logic.ReaderView;

public class ImageReaderView extends FlipView implements ReaderView {
    /**
     * Serves the flip view's children and also receives flip events and provider callbacks; all
     * slot state lives in it.
     */
    private PageFlipAdapter adapter = new PageFlipAdapter();
    /**
     * Null until setTransition and again after reload; while it is null, requestPages and posted
     * load results do nothing.
     */
    private ReaderTypes.PageProvider pageSource = null;
    private ReaderEvents eventCallback = null;
    /**
     * Inclusive content range: bindSlot marks positions outside it as -1, and updateBounds derives
     * the flip limits from it.
     */
    private int rangeStart = 0;
    private int rangeEnd = 0;
    /**
     * Passed to the flip view and to each slot's initSwitchers.
     */
    private boolean twoPage = false;

    public ImageReaderView(Context context, boolean twoPage) {
        super(context, twoPage);
        this.twoPage = twoPage;
    }

    @Override
    public void reload() {
        // Releases the provider's pending work and drops it, so nothing loads until setTransition
        // supplies a provider again.
        pageSource.release();
        pageSource = null;
    }

    @Override
    public void showPage(int position) {
        // A -1 result means nothing is anchored, so the view resets and anchors position in the
        // middle of the virtual range; otherwise the matching virtual page is selected, which
        // keeps slot contents when the target is within two pages.
        int page = adapter.positionToPage(position);
        if (page == -1)
            adapter.resetTo(position);
        else {
            adapter.setCurrentPage(page, position);
            setSelection(page);
            adapter.updateBounds();
        }
        // Requests come after the slots are arranged, so only halves still lacking an image are
        // fetched.
        adapter.requestPages();
    }

    @Override
    public void setPageRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
        // Flip limits are rechecked at once against the new range.
        adapter.updateBounds();
    }

    @Override
    public void setTransition(ReaderTypes.PageProvider provider) {
        pageSource = provider;
        // The slots must exist before the adapter is attached, because getView hands them out.
        adapter.initPages(getContext());
        setAdapter(adapter);
        setOnViewFlipListener(adapter);
    }

    @Override
    public Bitmap getCurrentImage() {
        return adapter.currentBitmap();
    }

    @Override
    public int getCurrentIndex() {
        return 4;
    }

    @Override
    public void recycle() {
        // Flips one page forward when the limits allow it; clearPages does the same backward.
        if (canFlipNext)
            flip(true);
    }

    @Override
    public void clearPages() {
        if (canFlipPrevious)
            flip(false);
    }

    @Override
    public void setEventCallback(ReaderEvents callback) {
        eventCallback = callback;
    }

    @Override
    protected boolean onSingleTap(MotionEvent e) {
        // Raw screen coordinates go to the callback; with no callback the tap is not consumed.
        return eventCallback != null && eventCallback.onFlingRequest((int) e.getRawX(), (int) e.getRawY());
    }

    @Override
    public void setHeaderView(View view) {
    }

    @Override
    public void setFooterView(View view) {
    }

    @Override
    public void setDoubleTapToEnlarge(boolean enable) {
    }

    private class PageFlipAdapter extends BaseAdapter implements
            FlipView.OnViewFlipListener,
            ReaderTypes.PageCallback {
        // slots: 0 = previous, 1 = current, 2 = next
        private DoublePageView[] pages = new DoublePageView[3];
        /**
         * Direction of the last move; it orders the load requests and decides whether a wide
         * current page may change the slot's layout.
         */
        private boolean forward = true;
        /**
         * True when the last move skipped more than one virtual page.
         */
        private boolean jumped = false;
        // Integer.MAX_VALUE - 1 marks an unset position
        private int currentIndex = Integer.MAX_VALUE - 1;
        /**
         * Content position shown in the current slot's first half.
         */
        private int pagePosition = Integer.MAX_VALUE - 1;

        private void bindSlot(DoublePageView slot, int page, int index) {
            // A page outside the range is marked -1. A page inside it is bound only when its ref
            // is type 1, using that slot's offset + 1. A null ref or any other type leaves the slot
            // unchanged.
            if (page < rangeStart || page > rangeEnd)
                slot.setPosition(-1, index);
            else {
                PageStore.PageRef ref = pageSource.getPageSource(page);
                if (ref == null || ref.index != 1)
                    return;
                slot.setPosition(((StripPageProvider.StripPageSlot) ref).offset + 1, index);
            }
        }

        /**
         * Binds each still-empty half to its content position, counting one position for a slot in
         * double mode and two otherwise. Example: pagePosition 10 with no slot in double mode
         * binds current to 10 and 11, next to 12 and 13, and previous to 8 and 9.
         */
        private void updateSlots() {
            DoublePageView current = pages[1];
            if (!current.hasImage(0))
                bindSlot(current, pagePosition, 0);
            int next;
            if (current.isDoubleMode())
                next = pagePosition + 1;
            else {
                if (!current.hasImage(1))
                    bindSlot(current, pagePosition + 1, 1);
                next = pagePosition + 2;
            }
            DoublePageView forward = pages[2];
            if (!forward.hasImage(0))
                bindSlot(forward, next, 0);
            if (!forward.isDoubleMode() && !forward.hasImage(1))
                bindSlot(forward, next + 1, 1);
            DoublePageView backward = pages[0];
            int previous;
            if (!backward.hasImage(0)) {
                if (backward.isDoubleMode())
                    previous = pagePosition - 1;
                else
                    previous = pagePosition - 2;
                bindSlot(backward, previous, 0);
            }
            if (!backward.isDoubleMode() && !backward.hasImage(1))
                bindSlot(backward, pagePosition - 1, 1);
        }

        /**
         * Cancels outstanding loads, then requests the missing halves at flag 3 in the direction
         * of travel. Forward from pagePosition 10 with empty slots not in double mode asks for 10,
         * 11, 12, 13, then 14 at flag 5 with the direction as tag; backward asks for 11, 10, 9, 8.
         * If the current first half already has an image, onSwitchPage is sent instead of a load.
         */
        public void requestPages() {
            if (pageSource == null)
                return;
            pageSource.release();
            DoublePageView current = pages[1];
            if (forward) {
                if (!current.hasImage(0))
                    pageSource.loadPage(pagePosition, null, 3, this);
                else if (eventCallback != null)
                    eventCallback.onSwitchPage(pagePosition);
            }
            int next;
            if (current.isDoubleMode())
                next = pagePosition + 1;
            else {
                if (!current.hasImage(1))
                    pageSource.loadPage(pagePosition + 1, null, 3, this);
                next = pagePosition + 2;
            }
            if (!forward) {
                if (!current.hasImage(0))
                    pageSource.loadPage(pagePosition, null, 3, this);
                else if (eventCallback != null)
                    eventCallback.onSwitchPage(pagePosition);
            }
            if (forward) {
                DoublePageView preload = pages[2];
                if (!preload.hasImage(0))
                    pageSource.loadPage(next, null, 3, this);
                if (preload.isDoubleMode())
                    next++;
                else {
                    if (!preload.hasImage(1))
                        pageSource.loadPage(next + 1, null, 3, this);
                    next += 2;
                }
                // This look-ahead request is sent even when the next slot is already full.
                pageSource.loadPage(next, forward, 5, this);
            } else {
                next = pagePosition - 2;
                DoublePageView back = pages[0];
                if (!back.isDoubleMode() && !back.hasImage(1))
                    pageSource.loadPage(pagePosition - 1, null, 3, this);
                if (!back.hasImage(0)) {
                    int skip;
                    if (back.isDoubleMode())
                        skip = pagePosition - 1;
                    else
                        skip = next;
                    pageSource.loadPage(skip, null, 3, this);
                }
            }
        }

        @Override
        public void onFlipTo(int toPage) {
            // Flip callbacks carry no content position, so they pass the unset marker.
            setCurrentPage(toPage, Integer.MAX_VALUE - 1);
        }

        /**
         * Moves of one or two virtual pages rotate the slots, reset the ones that return as empty
         * neighbours, and shift pagePosition by the positions the passed slots held. Any other
         * move, the first anchor included, resets all three slots and takes position as given.
         * Example: pagePosition 10, current not in double mode, move to currentIndex + 1: step 2,
         * pagePosition 12, old current becomes previous and old previous comes back empty as next.
         */
        public void setCurrentPage(int page, int position) {
            // Same virtual page: no rotation and no onPageShown.
            if (page == currentIndex)
                return;
            if (page == currentIndex - 1) {
                int step;
                if (pages[0].isDoubleMode())
                    step = 1;
                else
                    step = 2;
                pagePosition = pagePosition - step;
                DoublePageView slot = pages[2];
                slot.reset();
                pages[2] = pages[1];
                pages[1] = pages[0];
                pages[0] = slot;
            } else if (page == currentIndex + 1) {
                int step;
                if (pages[1].isDoubleMode())
                    step = 1;
                else
                    step = 2;
                pagePosition = pagePosition + step;
                DoublePageView slot = pages[0];
                slot.reset();
                pages[0] = pages[1];
                pages[1] = pages[2];
                pages[2] = slot;
            } else if (page == currentIndex - 2) {
                int step;
                if (pages[0].isDoubleMode())
                    step = 3;
                else
                    step = 4;
                pagePosition = pagePosition - step;
                DoublePageView slot = pages[2];
                slot.reset();
                pages[2] = pages[0];
                pages[1].reset();
                pages[0] = slot;
            } else if (page == currentIndex + 2) {
                // Adds what the current and next slots held, one position for each in double mode
                // and two otherwise, giving 2, 3 or 4.
                int step;
                if (pages[1].isDoubleMode()) {
                    if (pages[2].isDoubleMode())
                        step = 2;
                    else
                        step = 3;
                } else if (pages[2].isDoubleMode())
                    step = 3;
                else
                    step = 4;
                pagePosition = pagePosition + step;
                DoublePageView slot = pages[0];
                slot.reset();
                pages[0] = pages[2];
                pages[1].reset();
                pages[2] = slot;
            } else {
                pages[0].reset();
                pages[1].reset();
                pages[2].reset();
                pagePosition = position;
            }
            jumped = Math.abs(page - currentIndex) > 1;
            // An unset index counts as forward, so the first anchor loads ahead of itself.
            if (currentIndex == Integer.MAX_VALUE - 1 || page > currentIndex)
                forward = true;
            else if (page < currentIndex)
                forward = false;
            currentIndex = page;
            // Empty halves are rebound to the new positions before listeners hear of the page.
            updateSlots();
            if (eventCallback != null)
                eventCallback.onPageShown(pagePosition);
        }

        @Override
        public void onPageLoaded(final int from, final int to,
                                 final Object tag, final ReaderTypes.PageItem item, int flag) {
            // Results are posted to the view's UI thread, so they may arrive after the slots have
            // moved; each branch matches to against pagePosition as it is at that moment.
            post(new Runnable() {
                public void run() {
                    if (pageSource == null)
                        return;
                    int mode = -1;
                    // from 2 carries a state for position to, not a bitmap: the half holding to
                    // gets a switcher flag whose first argument is true when to is at or past
                    // rangeEnd.
                    if (from == 2) {
                        boolean right = to >= rangeEnd;
                        DoublePageView slot;
                        if (to == pagePosition - 2 && !pages[0].isDoubleMode()) {
                            pages[0].setSwitcherFlag(right, 0);
                            mode = 0;
                        } else if (to == pagePosition - 1) {
                            (slot = pages[0]).setSwitcherFlag(right,
                                    slot.isDoubleMode() ? 0 : 1);
                            mode = 0;
                        } else if (to == pagePosition) {
                            pages[1].setSwitcherFlag(right, 0);
                            mode = 1;
                            if (eventCallback != null)
                                eventCallback.onPageDownloaded(right ? 0 : 1);
                        } else if (to > pagePosition) {
                            // left is the first position of the next slot: with pagePosition 10
                            // and current not in double mode it is 12, so 11 is current's second
                            // half, 12 is next's first half and 13 is next's second half unless
                            // next is in double mode.
                            int left;
                            if (pages[1].isDoubleMode())
                                left = pagePosition + 1;
                            else
                                left = pagePosition + 2;
                            if (to == left - 1) {
                                pages[1].setSwitcherFlag(right, 1);
                                mode = 1;
                                if (eventCallback != null)
                                    eventCallback.onPageDownloaded(right ? 0 : 1);
                            } else if (to == left) {
                                pages[2].setSwitcherFlag(right, 0);
                                mode = 2;
                            } else if (to == left + 1
                                    && !pages[2].isDoubleMode()) {
                                pages[2].setSwitcherFlag(right, 1);
                                mode = 2;
                            }
                        }
                    } else if (ReaderTypes.PageItem.isValid(item)) {
                        Rect rect = item.rect;
                        Bitmap bitmap = item.bitmap;
                        // An image counts as wide when its rect is wider than tall.
                        boolean wide = rect.width() > rect.height();
                        if (to == pagePosition - 1) {
                            pages[0].changeViewMode(wide ? 2 : 0);
                            pages[0].setPageBitmap(bitmap, rect, wide ? 0 : 1);
                            mode = 0;
                        } else if (to == pagePosition - 2
                                && !pages[0].isDoubleMode()) {
                            pages[0].setPageBitmap(bitmap, rect, 0);
                            mode = 0;
                        } else if (to == pagePosition) {
                            boolean changed = false;
                            // Only forward moves or jumps let the current slot's mode change; when
                            // it does change, next's bindings no longer fit, so next is reset,
                            // limits are rechecked and every child is redrawn.
                            if (forward || jumped) {
                                if (wide)
                                    changed = pages[1].changeViewMode(2);
                                else if (pages[1].getViewMode() == 2)
                                    changed = pages[1].changeViewMode(0);
                            }
                            pages[1].setPageBitmap(bitmap, rect, 0);
                            if (changed) {
                                updateBounds();
                                pages[2].reset();
                                mode = 3;
                            } else {
                                mode = 1;
                            }
                            if (eventCallback != null)
                                eventCallback.onSwitchPage(to);
                        } else if (to > pagePosition) {
                            int left;
                            if (pages[1].isDoubleMode())
                                left = pagePosition + 1;
                            else
                                left = pagePosition + 2;
                            if (to == left - 1) {
                                if (wide) {
                                    // A wide image in current's second half: stepping back by one
                                    // page, it takes the current slot alone and pagePosition moves
                                    // onto it, dropping previous; otherwise it goes to the next
                                    // slot as a wide page and current switches to mode 1.
                                    if (!forward && !jumped) {
                                        pages[1].changeViewMode(2);
                                        pages[1].setPageBitmap(bitmap, rect, 0);
                                        pages[0].reset();
                                        pagePosition++;
                                    } else {
                                        pages[1].changeViewMode(1);
                                        pages[2].changeViewMode(2);
                                        pages[2].setPageBitmap(bitmap, rect, 0);
                                    }
                                    updateBounds();
                                    mode = 3;
                                } else {
                                    pages[1].setPageBitmap(bitmap, rect, 1);
                                    mode = 1;
                                }
                            } else if (to == left) {
                                if (wide)
                                    pages[2].changeViewMode(2);
                                else if (pages[2].getViewMode() == 2)
                                    pages[2].changeViewMode(0);
                                pages[2].setPageBitmap(bitmap, rect, 0);
                                mode = 2;
                            } else if (to == left + 1
                                    && !pages[2].isDoubleMode()) {
                                if (wide)
                                    pages[2].changeViewMode(1);
                                else
                                    pages[2].setPageBitmap(bitmap, rect, 1);
                                mode = 2;
                            }
                        }
                    }
                    // Values 0 to 2 redraw that one slot and 3 redraws all children; invalidate is
                    // skipped while a flip is running.
                    if (mode >= 0) {
                        if (mode > 2)
                            ImageReaderView.this.refreshAll();
                        else
                            ImageReaderView.this.refreshChild(pages[mode]);
                        if (!ImageReaderView.this.isFlipping())
                            invalidate();
                    }
                    // Sent for every result handled here, even one that matched no slot.
                    if (eventCallback != null)
                        eventCallback.onPageRangeChanged(from, to);
                }
            });
        }

        @Override
        public void onPageError(int start, int end) {
            // A failed load narrows the range to the bounds reported and rechecks the flip limits.
            setPageRange(start, end);
        }

        public void initPages(Context context) {
            // Creates the three slots; other methods assume they exist, so this must run before
            // the adapter is used.
            for (int i = 0; i < 3; i++) {
                pages[i] = new DoublePageView(context);
                pages[i].initSwitchers(twoPage);
            }
        }

        @Override
        public void onFlip(View view, int index) {
            // Unlike onFlipTo, a finished flip also requests pages and rechecks the limits.
            setCurrentPage(index, Integer.MAX_VALUE - 1);
            requestPages();
            updateBounds();
        }

        /**
         * Maps a content position to a virtual page, counting two positions per slot beyond the
         * neighbours, and returns -1 when nothing is anchored. Example with currentIndex C,
         * pagePosition 10 and no slot in double mode: 8 or 9 give C-1, 6 or 7 give C-2, 10 or 11
         * give C, 12 or 13 give C+1, 14 or 15 give C+2.
         */
        public int positionToPage(int position) {
            if (pagePosition == Integer.MAX_VALUE - 1
                    || currentIndex == Integer.MAX_VALUE - 1)
                return -1;
            if (position < pagePosition) {
                int left;
                int current;
                if (pages[0].isDoubleMode())
                    left = pagePosition - 1;
                else
                    left = pagePosition - 2;
                current = (left - position + 3) / 2;
                return currentIndex - current;
            }
            int left;
            if (pages[1].isDoubleMode())
                left = pagePosition + 1;
            else
                left = pagePosition + 2;
            if (position < left) {
                return currentIndex;
            }
            int right;
            if (pages[2].isDoubleMode())
                right = left + 1;
            else
                right = left + 2;
            int current = (position - right + 4) / 2;
            return currentIndex + current;
        }

        public void updateBounds() {
            // Back is allowed while pagePosition is at or after rangeStart; forward while the
            // current slot's last position is at or before rangeEnd. Example: rangeEnd 20 and
            // pagePosition 19 in a slot of two positions gives 19 <= 19, so forward is allowed.
            ImageReaderView.this.canFlipPrevious = pagePosition >= rangeStart;
            if (pages[1].isDoubleMode())
                ImageReaderView.this.canFlipNext = pagePosition <= rangeEnd;
            else
                ImageReaderView.this.canFlipNext = pagePosition <= rangeEnd - 1;
        }

        public Bitmap currentBitmap() {
            return pages[1] == null ? null : pages[1].getBitmap();
        }

        /**
         * Clearing both markers sends setCurrentPage to its reset branch, anchoring position at
         * virtual page 16384, half of getCount.
         */
        public void resetTo(int position) {
            for (int i = 0; i < 3; i++) {
                pages[i].reset();
            }

            pagePosition = Integer.MAX_VALUE - 1;
            currentIndex = Integer.MAX_VALUE - 1;
            setCurrentPage(16384, position);
            setSelection(16384);
            updateBounds();
        }

        // fixed virtual count; flipping starts in the middle so both directions stay open
        @Override
        public int getCount() {
            return 32768;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only currentIndex-1 to currentIndex+1 map to slots 0 to 2; with currentIndex 16384,
            // position 16383 gets the previous slot and others get null.
            int page = position - currentIndex + 1;
            if (page < 0 || page > 2)
                return null;
            return pages[page];
        }
    }
}
