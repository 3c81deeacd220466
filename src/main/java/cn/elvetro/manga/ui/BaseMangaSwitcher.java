/*
 * Shows manga pages one at a time in a gesture-driven switch layout, keeping only three page views
 * alive: the previous, current and next page. An adapter with a near-unbounded item count maps
 * positions to page indices through a fixed offset. It returns the header or footer just outside
 * the page range and otherwise asks the inner page window for the view. Showing or swiping to a
 * page shifts the window, which rotates and recycles its views, fills in page numbers from the
 * page provider and requests bitmaps. Loaded bitmaps come back through post and are placed by
 * their distance from the current page. A provider must be attached with setTransition before any
 * page inside the range is shown, since loadVisiblePages uses it without a null check.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.elvetro.common.widget.GestureSwitchLayout;
import cn.elvetro.manga.cache.ImagePageProvider;
import cn.elvetro.manga.cache.PageStore;
import cn.elvetro.manga.cache.StripPageProvider.StripPageSlot;
import cn.elvetro.manga.logic.LinkLauncher;
import cn.elvetro.manga.logic.ReaderTypes.PageCallback;
import cn.elvetro.manga.logic.ReaderTypes.PageItem;
import cn.elvetro.manga.logic.ReaderTypes.PageProvider;
import cn.elvetro.manga.logic.ReaderEvents;
import cn.elvetro.manga.logic.ReaderView;

public abstract class BaseMangaSwitcher extends GestureSwitchLayout implements ReaderView {
	/**
	 * Created along with the switcher, so the constructor can inflate the three sub views before
	 * any page is shown.
	 */
	protected PageWindow pageWindow = new PageWindow();
	
	
	/**
	 * Inflated three times in initViews; the layout must inflate to a BukaSubViewInSwitcher or the
	 * cast there fails.
	 */
	abstract protected int getChildrenResourceId();
	
	
	class SwitcherAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The maximum count lets positions run in both directions from the 2^30 origin used by
			// toItemId.
			return Integer.MAX_VALUE;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are page indices, so with a range starting at 0 the header placeholder has id
			// -1.
			return toPageIndex(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int pageIndex = toPageIndex(position);
			// One placeholder slot on each side of the range holds the header or footer; range
			// 0..9 gives holders -1 and 10.
			int firstHolder = firstPage - 1;
			int lastHolder = lastPage + 1;
			if (pageIndex < firstHolder || pageIndex > lastHolder) {
				return null;
			}
			if (pageIndex == firstHolder && headerView != null) {
				return headerView;
			}
			if (pageIndex == lastHolder && footerView != null) {
				return footerView;
			}
			// Also reached for a placeholder slot with no header or footer set, which yields a
			// view only if that slot is next to the current page.
			return pageWindow.getViewAt(pageIndex);
		}
		
	} 
	
	// keeps three sub views: previous, current and next page
	class PageWindow implements PageCallback {
		protected final int pageCount = 3;
		/**
		 * Slot 0 holds the previous page, 1 the current and 2 the next; getViewAt, onPageLoaded
		 * and loadVisiblePages all depend on this order.
		 */
		protected final BukaSubViewInSwitcher[] subViews = new BukaSubViewInSwitcher[pageCount]; 
		/**
		 * Marks that no page has been shown yet; the first shiftTo away from it counts as a
		 * forward move.
		 */
		protected int currentIndex = Integer.MAX_VALUE - 1;

		
		PageWindow() {
		}
		
		public Bitmap getCurrentBitmap() {
			return subViews[1] == null ? null : subViews[1].getBitmap();
		}
		
		/**
		 * Rotates the views so ones still in the new window keep their images and recycles the
		 * rest; moving from 5 to 6, the old next view becomes the center and the old previous one
		 * is recycled and reused as the new next.
		 */
		public void shiftTo(int pageIndex) {
			if (pageIndex == currentIndex) {
				return;
			}
			
			if (pageIndex == currentIndex - 1) {
				BukaSubViewInSwitcher tmp = subViews[2];
				tmp.recycle();
				
				subViews[2] = subViews[1];
				subViews[1] = subViews[0];
				subViews[0] = tmp;
			} else if (pageIndex == currentIndex + 1) {
				BukaSubViewInSwitcher tmp = subViews[0];
				tmp.recycle();

				subViews[0] = subViews[1];
				subViews[1] = subViews[2];
				subViews[2] = tmp;
			} else if (pageIndex == currentIndex - 2) {
				
				// Back by two, say 5 to 3: the old previous view (page 4) becomes the new next,
				// and the other two are recycled for pages 2 and 3.
				BukaSubViewInSwitcher tmp = subViews[2];
				tmp.recycle();

				subViews[2] = subViews[0];
				subViews[1].recycle();
				subViews[0] = tmp;
			} else if (pageIndex == currentIndex + 2) {
				
				BukaSubViewInSwitcher tmp = subViews[0];
				tmp.recycle();

				subViews[0] = subViews[2];
				subViews[1].recycle();
				subViews[2] = tmp;
			} else {
				// Any other jump shares no page with the old window, so all three views are
				// recycled.
				subViews[0].recycle();
				subViews[2].recycle();
				subViews[1].recycle();
			}
			if (currentIndex == Integer.MAX_VALUE - 1 || pageIndex > currentIndex) {
			    forwardDirection = true; // Moved forward
			} else if (pageIndex < currentIndex) {
			    forwardDirection = false; // Moved back
			}
			currentIndex = pageIndex;
			// Runs after currentIndex is updated because it derives each slot's page from it.
			loadVisiblePages();
			
			//mark as current shown
			if (eventListener != null)
				eventListener.onPageShown(currentIndex);
		}
		
		@Override
		public void onPageLoaded(int type, final int pageIndex, final Object bitmap, final PageItem source, final int channelIndex) {
			// post runs the body on the UI thread; currentIndex is read when it runs, so a page
			// that has left the window by then is dropped.
			post(new Runnable() {
				
				@Override
				public void run() {
					if (loader == null)
						return;
					
					if (type == 2) {
						// For type 2 only interactivity and the download callback change; the
						// listener gets 0 when the page is at or past lastPage, otherwise 1.
						boolean isLastPage = pageIndex >= lastPage;
						int subIndex = pageIndex - currentIndex;
						if (subIndex >= -1 && subIndex <= 1)
							subViews[subIndex + 1].setInteractive(isLastPage);
						
						if (eventListener != null && pageIndex == currentIndex)
							eventListener.onPageDownloaded(isLastPage ? 0 : 1);
						
					} else if (PageItem.isValid(source)) {
						// Page 6 with current 5 gives subIndex 1, slot 2; pages farther than one
						// away are not shown.
						int subIndex = pageIndex - currentIndex;
						if (subIndex >= -1 && subIndex <= 1) {
							subViews[subIndex + 1].showBitmap(source.bitmap, source.rect);
							subViews[subIndex + 1].setTag(source);
						}
						
						if (subIndex == 0 && eventListener != null) {
							eventListener.onSwitchPage(pageIndex);
						}
					}
					// Reached for any callback once the loader check passes, including invalid
					// sources.
					if (eventListener != null) {
						eventListener.onPageRangeChanged(type, pageIndex);
					}
				}
			});
		}
		public void initViews(Context context) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			
			for (int i = 0; i < pageCount; i++) {
				// Needs the sub views to exist before the first shiftTo, which recycles them
				// without null checks.
				subViews[i] = (BukaSubViewInSwitcher) layoutInflater.inflate(getChildrenResourceId(), null, false);
				subViews[i].clearImage();
			}
		}
		
		public void setEnlargeEnabled(boolean enlarge) {
			for (int i = 0; i < pageCount; i++) {
				if (subViews[i] != null)
					subViews[i].setDoubleTapToEnlarge(enlarge);
			}
		}

		
		/**
		 * Returns null for any index more than one page from the current one.
		 */
		public View getViewAt(int index) {
			if (index == currentIndex) {
				return subViews[1];
			} else if (index == currentIndex - 1) {
				return subViews[0];
			} else if (index == currentIndex + 1) {
				return subViews[2];
			} 
			return null;
		}
		
		/**
		 * Skips slots whose image is ready; with current 5, slot 0 covers page 4. Slots outside
		 * firstPage..lastPage get page index -1, and a null source leaves the slot as it is.
		 */
		protected void loadVisiblePages() {
			for (int i = 0; i < pageCount; i++) {
				if (subViews[i].isImageReady()) {
					continue;
				}
				int pageIndex = currentIndex - 1 + i;
				if (pageIndex < firstPage || pageIndex > lastPage) {
					subViews[i].setPageIndex(-1);
					continue;
				}
				PageStore.PageRef pageSlot = loader.getPageSource(pageIndex);
				if (pageSlot == null)
					continue;
				// The ref's index picks the subclass to cast to; other index values set no page
				// number.
				if (pageSlot.index == 1) {
					StripPageSlot slot = (StripPageSlot) pageSlot;
					// Shown number is 1-based: slot.offset 0 displays as 1.
					subViews[i].setPageIndex(slot.offset + 1);
				} else if (pageSlot.index == 2) {
					ImagePageProvider.PageSlot slot = (ImagePageProvider.PageSlot) pageSlot;
					subViews[i].setPageIndex(slot.offset + 1);
				}
			}
		}
		
		@Override
		public void onPageError(int type, int pageIndex) {
			setPageRange(type, pageIndex);
		}
		
		/**
		 * Releases the loader first, then requests the current page (or reports it switched if
		 * already shown), then the neighbour in the reading direction, and when reading forward
		 * the page two ahead through updatePage.
		 */
		public void preloadNeighbors() {
			int offset;
			if (loader == null) return;
			loader.release();

			// Load Current
			if (!subViews[1].isImageReady()) {
				loader.loadPage(currentIndex, null, 3, this);
			} else if (eventListener != null) {
				eventListener.onSwitchPage(currentIndex);
			}
			
			// +1 selects slot 2 (next), -1 slot 0 (previous).
			offset = forwardDirection ? 1 : -1; // next & previous
			if (!subViews[offset + 1].isImageReady()) {
				loader.loadPage(currentIndex + offset, null, 3, this);
			}
			
			// Preload 2
			if (forwardDirection) {
				offset = 2;
				loader.updatePage(currentIndex + offset, forwardDirection, 5, this);				
			}
		}
		
		public BukaSubViewInSwitcher getCenterSubView() {
			return subViews[1];
		}
		
		public int getCurrentIndex() {
			return currentIndex;
		}
	}
	
	protected PageProvider loader = null;
	protected ReaderEvents eventListener = null;
	protected View headerView = null;
	protected View footerView = null;
	protected boolean forwardDirection = true; // True if reading forward
	protected int firstPage = 0;
	/**
	 * With 0 and -1 no page index fits the range, so until setPageRange is called every slot is
	 * marked -1.
	 */
	protected int lastPage = -1;
	

	public BaseMangaSwitcher(Context context) {
		super(context);

		pageWindow.initViews(context);
	}

	@Override
	public void reload() {
		loader.release();
	}
	
	@Override
	public void showPage(int page) {
		// The window moves before the foreground index so getViewAt already answers for the new
		// page; preloading uses the direction shiftTo just recorded.
		pageWindow.shiftTo(page);
		setForegroundIndex(toItemId(page));
		pageWindow.preloadNeighbors();
	}
	
	@Override
	public void setPageRange(int first, int last) {
		firstPage = first;
		lastPage = last;
	}

	@Override
	public void setTransition(PageProvider loader) {
		//attach loader
		this.loader = loader;
		setAdapter(new SwitcherAdapter());
	}
	
	@Override
	public boolean prepareSwitch(boolean directionForward) {
		return super.prepareSwitch(directionForward);
	}
	
	@Override
	public void finishSwitch(boolean byFlag) {
		super.finishSwitch(byFlag);
		
		// A refresh that refreshPages deferred during the switch runs only after the page has
		// advanced.
		advancePage(byFlag);
		
		if (pendingRefresh) {
			pendingRefresh = false;
			refreshPages();
		}
	}
	
	/**
	 * Only a completed switch moves the window, one page in the direction isForward reports.
	 */
	protected void advancePage(boolean byFlag) {
		//for override
		if (byFlag) {
			int pageIndex = pageWindow.getCurrentIndex();
			if (isForward()) {
				pageIndex++;
			} else {
				pageIndex--;
			}
			pageWindow.shiftTo(pageIndex);
			pageWindow.preloadNeighbors();
		}
	}
	
	@Override
	protected boolean onSingleTap(MotionEvent e) {
    	boolean bNeedFling = false;
    	Object srcTag = pageWindow.getCenterSubView().getTag();
		// Without a PageItem tag, or with index 0, the tap becomes a fling request with screen
		// coordinates; otherwise the item's link opens and the tap counts as handled.
		if (srcTag == null || (srcTag instanceof PageItem == false)) {
			if (eventListener != null)
				bNeedFling = eventListener.onFlingRequest((int) e.getRawX(), (int) e.getRawY());
	    } else {
			PageItem source = (PageItem) srcTag;
			if (source.index == 0) {
				if (eventListener != null)
					bNeedFling = eventListener.onFlingRequest((int) e.getRawX(), (int) e.getRawY());
			} else {
				LinkLauncher.launchWithBundle(getContext(), source.index, source.path, 42, "", "", 0);
				bNeedFling = true;
			}   	
	    }
    	return bNeedFling;
	}

	protected boolean pendingRefresh = false;
	protected void refreshPages() {
		// During a switch the refresh is only flagged; finishSwitch performs it afterwards.
		if (isSwitching()) {
			pendingRefresh = true;
		} else {
			setForegroundIndex(currentIndex);
		}
	}
	
	@Override
	public void recycle() {
		// Starts a switch with direction true and animates it only if prepareSwitch accepts.
		if (prepareSwitch(true))
			animateSwitch(true);
	}
	@Override
	public void clearPages() {
		// Same as recycle, but prepares the switch with direction false.
		if (prepareSwitch(false)) {
			animateSwitch(true);
		}
	}
	@Override
	public void setDoubleTapToEnlarge(boolean enabled) {
		if (pageWindow != null)
			pageWindow.setEnlargeEnabled(enabled);
	}
	public boolean hasNext() {
		return hasPageAt(currentIndex + 1);
	}
	public boolean hasPrevious() {
	    return hasPageAt(currentIndex - 1);
	}
	@Override
	public Bitmap getCurrentImage() {
		return pageWindow != null ? pageWindow.getCurrentBitmap() : null;
	}

	@Override
	public void setEventCallback(ReaderEvents listener) {
		eventListener = listener;
	}
	@Override
	public void setFooterView(View footer) {
		footerView = footer;
		refreshPages();
	}
	@Override
	public void setHeaderView(View header) {
		headerView = header;
		refreshPages();
	}
	
	// adapter positions are offset by 2^30 so pages can extend in both directions
	public int toPageIndex(int itemId) {
		// Page 0 maps to item 1073741824 and page -1 to 1073741823, leaving about 2^30 positions
		// on each side.
		return (itemId - 1073741824);
	}
	public int toItemId(int pageIndex) {
		return (1073741824 + pageIndex);
	}
}
