/*
 * Shows manga pages in a three-view window (previous, current, next item), where a wide page can
 * be split into two items, one per half. Item ids count switcher positions and page indices count
 * pages. currentItemId and pageWindow.currentIndex tie the two together, and the sub-view tags
 * record which half each view shows, so toItemId and toPageIndex read those tags to convert
 * between them. showPage or advancePage calls shiftToPage to rotate or clear the views, then
 * preloadNeighbors asks the loader for missing pages. Their results come back through onPageLoaded
 * and are posted to the UI thread to be drawn into the right slot.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import cn.elvetro.manga.cache.ComicPager.PagerRequest;
import cn.elvetro.manga.cache.PageStore;
import cn.elvetro.manga.cache.ScrollPageProvider.ScrollPageSlot;
import cn.elvetro.manga.logic.ReaderTypes.PageItem;
import cn.elvetro.manga.logic.ReaderTypes.PageProvider;

// Sub-view tags: 0 = whole page, 1 = first half of a split page, 2 = second half.
public class MangaViewPager extends ImageMangaSwitcher {

	/**
	 * Switcher item id of subViews[1]. It is -1 until the first page is shown, and resetPages sets
	 * it to 2147483646 to mark no current page.
	 */
	private int currentItemId = -1;
	private boolean invertedDisplay = false;
	/**
	 * True when the last shift moved more than one item, so a split page loaded afterwards always
	 * puts its first half in the current view.
	 */
	private boolean farJump = false;

	/**
	 * Loader callback that owns the three sub-views. It cuts split pages into halves, then posts
	 * their placement into slots to the UI thread.
	 */
	private class PageLoadCallback extends PageWindow {

		@Override
		public void onPageLoaded(int what, int page, Object data, final PageItem pageItem, final int type) {
			Bitmap bmpLeft = null;
			Bitmap bmpRight = null;
			Integer imgType = (Integer) data;
			// Only a successful load (what 0) of a split page (type 1) is cut. data names the half
			// wanted, 1 or 2, or null for both, and inverted display swaps which crop serves which
			// half.
			if (what == 0 && pageItem.bitmap != null && type == 1) {
				if (imgType == null || (invertedDisplay ? imgType == 2 : imgType == 1)) {
					// An OutOfMemoryError leaves that half null, and the posted step then skips
					// it.
					try {
						bmpLeft = Bitmap.createBitmap(pageItem.bitmap, 0, 0, pageItem.bitmap.getWidth() / 2,
								pageItem.bitmap.getHeight());
					} catch (OutOfMemoryError oom) {}
				}

				if (imgType == null
						|| (invertedDisplay ? imgType == 1 : imgType == 2)) {
					try {
						bmpRight = Bitmap
								.createBitmap(pageItem.bitmap, pageItem.bitmap.getWidth() / 2, 0,
										pageItem.bitmap.getWidth() / 2, pageItem.bitmap.getHeight());
					} catch (OutOfMemoryError oom) {}
				}
				// After the swap mayLeft holds the half shown first in reading order; in inverted
				// mode that is the right crop.
				if (invertedDisplay) {
					Bitmap t = bmpLeft;
					bmpLeft = bmpRight;
					bmpRight = t;
				}
			}
			final Bitmap mayLeft = bmpLeft;
			final Bitmap mayRight = bmpRight;

			post(new Runnable() {

				@Override
				public void run() {
					// The loader may have been detached before this runs, and then nothing is
					// drawn or reported.
					if (loader == null) {
						return;
					}

					boolean leftUsed = false;
					boolean rightUsed = false;
					// what 2 reports download state. The view holding that page is made
					// interactive only for the last page, and for the current page the listener
					// gets 0 if it is the last page and 1 otherwise.
					if (what == 2) {
						boolean isLast = page >= lastPage;

						// Only items within one of currentItemId have a view, so index -1..1 maps
						// onto subViews[0..2].
						int index = toItemId(page) - currentItemId;
						if (index >= -1 && index <= 1) {
							subViews[index + 1].setInteractive(isLast);
						}
						if (eventListener != null) {
							if (page == currentIndex) {
								eventListener.onPageDownloaded(isLast ? 0 : 1);
							}
						}
					} else if (PageItem.isValid(pageItem) && pageItem.type == 0) {
						Integer tag = (Integer) subViews[1].getTag();
						if (page == currentIndex) {
							if (type == 1) {
								// The first half goes to the current view on a far jump, when the
								// current view already holds a first half, or when moving forward
								// with no half shown. Otherwise the current view takes the second
								// half and the previous view the first, as when stepping back onto
								// a split page.
								boolean drawToDefaultViews = farJump
										|| (tag != null && tag != 0 ? tag == 1 : forwardDirection);
								if (drawToDefaultViews) {
									if (mayLeft != null) {
										subViews[1].setTag(1);
										subViews[1].showBitmap(mayLeft,
												new Rect(0, 0, mayLeft.getWidth(), mayLeft.getHeight()));
										leftUsed = true;
									}

									if (mayRight != null) {
										subViews[2].setTag(2);
										subViews[2].showBitmap(mayRight,
												new Rect(0, 0, mayRight.getWidth(), mayRight.getHeight()));
										rightUsed = true;
									}

								} else {
									if (mayRight != null) {
										subViews[1].setTag(2);
										subViews[1].showBitmap(mayRight,
												new Rect(0, 0, mayRight.getWidth(), mayRight.getHeight()));
										rightUsed = true;
									}
									if (mayLeft != null) {
										subViews[0].setTag(1);
										subViews[0].showBitmap(mayLeft,
												new Rect(0, 0, mayLeft.getWidth(), mayLeft.getHeight()));
										leftUsed = true;
									}
								}
							} else {
								// A whole page replaces a split one, so the neighbour that held
								// the other half of the current page is cleared and reloads as its
								// own item.
								if (tag != null) {
									if (tag == 1) {
										subViews[2].recycle();
										subViews[2].setTag(null);
									} else if (tag == 2) {
										subViews[0].recycle();
										subViews[0].setTag(null);
									}
								}

								subViews[1].setTag(0);
								subViews[1].showBitmap(pageItem.bitmap, pageItem.rect);
							}

							if (eventListener != null) {
								eventListener.onSwitchPage(page);
							}
						} else if (page == currentIndex - 1) {
							// If the current view is a second half, the previous view already
							// holds the first half of this same page and is left alone. Otherwise
							// a split previous page contributes its second half.
							if (tag == null || tag != 2) {
								if (type == 0) {
									subViews[0].setTag(0);
									subViews[0].showBitmap(pageItem.bitmap, pageItem.rect);
								} else if (mayRight != null) {
									subViews[0].setTag(2);
									subViews[0].showBitmap(mayRight, new Rect(0, 0, mayRight.getWidth(),
											mayRight.getHeight()));
									rightUsed = true;
								}
							}
						} else if (page == currentIndex + 1) {
							// Mirror of the previous-page case: skip when the current view is a
							// first half, else show a whole page or the first half of a split next
							// page.
							if (tag == null || tag != 1) {
								if (type == 0) {
									subViews[2].setTag(0);
									subViews[2].showBitmap(pageItem.bitmap, pageItem.rect);
								} else if (mayLeft != null) {
									subViews[2].setTag(1);
									subViews[2].showBitmap(mayLeft,
											new Rect(0, 0, mayLeft.getWidth(), mayLeft.getHeight()));
									leftUsed = true;
								}
							}
						}

						// Halves that no view took are recycled here, since nothing else holds
						// them.
						if (mayLeft != null && !leftUsed) {
							mayLeft.recycle();
						}
						if (mayRight != null && !rightUsed) {
							mayRight.recycle();
						}
					}
					// Reported for every result, including failures and pages outside the window.
					if (eventListener != null) {
						eventListener.onPageRangeChanged(what, page);
					}

				}
			});
		}

		@Override
		protected void loadVisiblePages() {
			// Labels each view that has no image yet with a page number. The item id is mapped to
			// a page index, the loader's page source supplies a zero-based index shown plus one,
			// and items outside firstPage..lastPage get -1.
			for (int i = 0; i < 3; i++) {
				if (!subViews[i].isImageReady()) {
					int index = toPageIndex((currentItemId - 1) + i);
					if (index >= firstPage && index <= lastPage) {
						PageStore.PageRef pageSource = loader.getPageSource(index);
						if (pageSource != null) {
							// The source kind is read from its index field. Only kinds 4 and 3 set
							// a label; other kinds leave it unchanged.
							if (pageSource.index == 4) {
								ScrollPageSlot imgPageSrc = (ScrollPageSlot) pageSource;
								subViews[i].setPageIndex(imgPageSrc.pageIndex + 1);
							} else if (pageSource.index == 3) {
								PagerRequest request = (PagerRequest) pageSource;
								subViews[i].setPageIndex(request.index2 + 1);
							}
						}
					} else {
						subViews[i].setPageIndex(-1);
					}
				}
			}
		}

		@Override
		public void preloadNeighbors() {
			if (loader == null) {
				return;
			}

			// Pending requests are released first, then the current page is requested. After that
			// only the neighbour in the direction of travel is requested, and moving forward also
			// calls updatePage for the page after next.
			loader.release();
			if (!subViews[1].isImageReady()) {
				loader.loadPage(currentIndex, subViews[1].getTag(), 3, this);
			} else {
				// A current view that is already drawn still reports the page switch, which
				// onPageLoaded would otherwise report.
				if (eventListener != null) {
					eventListener.onSwitchPage(currentIndex);
				}
			}
			if (forwardDirection) {
				int index2 = toPageIndex(currentItemId + 1);
				if (!subViews[2].isImageReady()) {
					loader.loadPage(index2, subViews[2].getTag(), 3, this);
				}
				loader.updatePage(index2 + 1, forwardDirection, 5, this);
			} else {
				if (!subViews[0].isImageReady()) {
					int index2 = toPageIndex(currentItemId - 1);
					loader.loadPage(index2, subViews[0].getTag(), 3, this);
				}
			}
		}
	}

	private class PageAdapter extends SwitcherAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// position is a switcher item id. The item just before firstPage shows the header and
			// the item just after lastPage shows the footer when these are set; positions further
			// out get no view.
			int pageIndex = toPageIndex(position);

			if (pageIndex >= firstPage - 1 && pageIndex <= lastPage + 1) {
				if (pageIndex == firstPage - 1) {
					if (headerView != null) {
						return headerView;
					}
				} else if (pageIndex == lastPage + 1) {
					if (footerView != null) {
						return footerView;
					}
				}

				return getPageView(position);
			}
			return null;
		}
	}

	/**
	 * Moves the window to item id page and reuses the three views. One step rotates them and
	 * recycles only the view that falls out. Two steps keep the far view as the new neighbour. A
	 * longer jump clears all three and takes immediate as the current page index.
	 */
	private void shiftToPage(int page, int immediate) {
		if (page == currentItemId) {
			return;
		}

		if (page == currentItemId - 1) {
			// move to previous page
			BukaSubViewInSwitcher tv = pageWindow.subViews[2];
			tv.recycle();

			// Stepping back from a second half lands on the first half of the same page, so the
			// page index stays.
			Integer tag = (Integer) pageWindow.subViews[1].getTag();
			if (tag == null || tag != 2) {
				pageWindow.currentIndex--;
			}

			tag = (Integer) pageWindow.subViews[0].getTag();
			// If the old previous view shows a second half, that half becomes current. The
			// recycled view that becomes the new previous slot is then pre-tagged 1 for the first
			// half of the same page.
			if (tag != null && tag == 2) {
				tv.setTag(1);
			} else {
				tv.setTag(null);
			}

			pageWindow.subViews[2] = pageWindow.subViews[1];
			pageWindow.subViews[1] = pageWindow.subViews[0];
			pageWindow.subViews[0] = tv;
		} else if (page == currentItemId + 1) {
			// move to next page
			BukaSubViewInSwitcher tv = pageWindow.subViews[0];
			tv.recycle();

			Integer tag = (Integer) pageWindow.subViews[1].getTag();
			// Stepping forward from a first half lands on the second half of the same page, so the
			// page index stays.
			if (tag == null || tag != 1) {
				pageWindow.currentIndex++;
			}

			tag = (Integer) pageWindow.subViews[2].getTag();
			// If the old next view shows a first half, that half becomes current, and the recycled
			// view entering the next slot is pre-tagged 2 for its second half.
			if (tag != null && tag == 1) {
				tv.setTag(2);
			} else {
				tv.setTag(null);
			}

			pageWindow.subViews[0] = pageWindow.subViews[1];
			pageWindow.subViews[1] = pageWindow.subViews[2];
			pageWindow.subViews[2] = tv;
		} else if (page == currentItemId - 2) {
			// Two steps back take one page back, and a second page is subtracted when the old
			// previous view held a whole page. If it held a second half (tag 2), the target is
			// that page's first half. If it held a first half (tag 1), it was the other half of
			// the current page, so the target is the page before.
			pageWindow.currentIndex--;
			Integer tag = (Integer) pageWindow.subViews[0].getTag();
			if (tag != null && tag == 2) {
				pageWindow.subViews[1].setTag(1);
			} else {
				pageWindow.subViews[1].setTag(null);
				if (tag == null || tag != 1) {
					pageWindow.currentIndex--;
				}
			}

			BukaSubViewInSwitcher tv = pageWindow.subViews[2];
			tv.recycle();
			tv.setTag(null);

			// The old previous view becomes the new next item, and the old current view stays in
			// slot 1, recycled, as the new current item.
			pageWindow.subViews[2] = pageWindow.subViews[0];
			pageWindow.subViews[1].recycle();
			pageWindow.subViews[0] = tv;
		} else if (page == currentItemId + 2) {
			pageWindow.currentIndex++;
			Integer tag = (Integer) pageWindow.subViews[2].getTag();
			if (tag != null && tag == 1) {
				pageWindow.subViews[1].setTag(2);
			} else {
				pageWindow.subViews[1].setTag(null);
				if (tag == null || tag != 2) {
					pageWindow.currentIndex++;
				}
			}

			BukaSubViewInSwitcher tv = pageWindow.subViews[0];
			tv.recycle();
			tv.setTag(null);

			pageWindow.subViews[0] = pageWindow.subViews[2];
			pageWindow.subViews[1].recycle();
			pageWindow.subViews[2] = tv;
		} else {
			// A longer jump keeps no view, so the caller's page index becomes current.
			pageWindow.subViews[0].recycle();
			pageWindow.subViews[0].setTag(null);
			pageWindow.subViews[1].recycle();
			pageWindow.subViews[1].setTag(null);
			pageWindow.subViews[2].recycle();
			pageWindow.subViews[2].setTag(null);

			pageWindow.currentIndex = immediate;
		}

		// Forward direction is forced when leaving the no-page state set by resetPages, whatever
		// the target id.
		farJump = (Math.abs(page - currentItemId) > 1);
		if (currentItemId == 2147483646 || page > currentItemId) {
			forwardDirection = true;
		} else if (page < currentItemId) {
			forwardDirection = false;
		}

		// Must be updated before loadVisiblePages, which maps items through currentItemId.
		currentItemId = page;

		pageWindow.loadVisiblePages();

		if (eventListener != null) {
			eventListener.onPageShown(pageWindow.currentIndex);
		}
	}

	/**
	 * Restarts the window around item id 1<<30, which leaves room in both directions. The sentinel
	 * currentItemId makes shiftToPage take its clear-all branch, so pageIndex becomes the current
	 * page and the direction is forward.
	 */
	private void resetPages(int pageIndex) {
		for (BukaSubViewInSwitcher sv : pageWindow.subViews) {
			sv.setTag(null);
			sv.recycle();
		}
		pageWindow.currentIndex = 2147483646;
		currentItemId = 2147483646;
		shiftToPage(1 << 30, pageIndex);
		setForegroundIndex(1 << 30);
	}

	public MangaViewPager(Context context, boolean reversed) {
		super(context, reversed);
	}

	@Override
	public void showPage(int pageIndex) {
		// A negative item id means the page can't be placed relative to the current window, so the
		// window is rebuilt around it.
		int newIndex = toItemId(pageIndex);
		if (newIndex < 0) {
			resetPages(pageIndex);
		} else {
			shiftToPage(newIndex, pageIndex);
			setForegroundIndex(newIndex);
		}
		pageWindow.preloadNeighbors();
	}

	@Override
	public void setTransition(PageProvider loader) {
		// The callback and its views are built before the superclass receives the loader. The
		// adapter is set last, since its getView hands out these views.
		pageWindow = new PageLoadCallback();
		pageWindow.initViews(getContext());
		super.setTransition(loader);
		setAdapter(new PageAdapter());
	}

	@Override
	public int toItemId(int pageIndex) {
		int index = -1;
		int tindex = pageWindow.currentIndex;

		if (tindex == 2147483646) {
			// no current page
		} else if (pageIndex == tindex) {
			index = currentItemId;
		} else if (pageIndex == tindex - 1) {
			Integer tag = (Integer) pageWindow.subViews[1].getTag();
			if (tag != null && tag == 2) {
				index = currentItemId - 2;
			} else {
				index = currentItemId - 1;
			}
		} else if (pageIndex < tindex - 1) {
			Integer tag = (Integer) pageWindow.subViews[1].getTag();
			if (tag != null && tag == 2) {
				index = currentItemId - tindex + pageIndex - 1;
			} else {
				index = currentItemId - tindex + pageIndex;
				tag = (Integer) pageWindow.subViews[0].getTag();
				if (tag != null && tag == 2) {
					index -= 1;
				}
			}
		} else if (pageIndex == tindex + 1) {
			Integer tag = (Integer) pageWindow.subViews[1].getTag();
			if (tag != null && tag == 1) {
				index = currentItemId + 2;
			} else {
				index = currentItemId + 1;
			}
		} else if (pageIndex > tindex + 1) {
			Integer tag = (Integer) pageWindow.subViews[1].getTag();
			if (tag != null && tag == 1) {
				index = currentItemId + pageIndex - tindex + 1;
			} else {
				index = currentItemId + pageIndex - tindex;
				tag = (Integer) pageWindow.subViews[2].getTag();
				if (tag != null && tag == 1) {
					index += 1;
				}
			}
		}
		return index;
	}

	@Override
	protected void advancePage(boolean full) {
		// Only a full advance moves the window, to the item id held in currentIndex, and then
		// requests its pages.
		if (full) {
			shiftToPage(currentIndex, 2147483646);
			pageWindow.preloadNeighbors();
		}
	}

	@Override
	public int toPageIndex(int itemId) {
		int tindex = pageWindow.currentIndex;
		int pageIndex = tindex;

		if (tindex == 2147483646) {
			// no current page
		} else if (itemId == currentItemId) {
			// the current item shows the current page
		} else if (itemId == currentItemId - 1) {
			Integer tag = (Integer) pageWindow.subViews[1].getTag();
			if (tag != null && tag == 2) {
				pageIndex = tindex;
			} else {
				pageIndex = tindex - 1;
			}
		} else if (itemId < currentItemId - 1) {
			Integer tag = (Integer) pageWindow.subViews[1].getTag();
			if (tag != null && tag == 2) {
				pageIndex = tindex - currentItemId + itemId + 1;
			} else {
				tag = (Integer) pageWindow.subViews[0].getTag();
				int adjust = (tag != null && tag == 2) ? 1 : 0;

				pageIndex = tindex - currentItemId + itemId + adjust;
			}
		} else if (itemId == currentItemId + 1) {
			Integer tag = (Integer) pageWindow.subViews[1].getTag();
			if (tag != null && tag == 1) {
				pageIndex = tindex;
			} else {
				pageIndex = tindex + 1;
			}
		} else if (itemId > currentItemId + 1) {
			Integer tag = (Integer) pageWindow.subViews[1].getTag();
			if (tag != null && tag == 1) {
				pageIndex = tindex - currentItemId + itemId - 1;
			} else {
				tag = (Integer) pageWindow.subViews[2].getTag();
				int adjust = (tag != null && tag == 1) ? 1 : 0;

				pageIndex = tindex - currentItemId + itemId - adjust;
			}
		} else {
			pageIndex = 2147483646;
		}
		return pageIndex;
	}

	/**
	 * pageIndex is compared as an item id. Returns one of the three window views, or null outside
	 * the window.
	 */
	public View getPageView(int pageIndex) {
		if (pageIndex == currentItemId) {
			return pageWindow.subViews[1];
		} else if (pageIndex == currentItemId - 1) {
			return pageWindow.subViews[0];
		} else if (pageIndex == currentItemId + 1) {
			return pageWindow.subViews[2];
		}
		return null;
	}

	/**
	 * Affects only halves cut after the call; views already drawn keep their halves.
	 */
	public void setInvertedDisplay(boolean isInverted) {
		invertedDisplay = isInverted;
	}
}
