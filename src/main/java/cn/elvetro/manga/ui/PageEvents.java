/*
 * Declares the listener a page view uses to report flips, slot, count, zoom and region changes,
 * and to ask before swiping.
 */
package cn.elvetro.manga.ui;

public class PageEvents {
	public static interface PageEventListener {
		boolean canSwipe(int direction, int dx);
		
		void onPageFlip(int page, int position);
		
		void onSlotChanged(int slot);
		void onPageCount(int pageCount);
		void onZoomChanged(int width, int height, int offsetX, int offsetY);
		void onRegionChanged(int left, int top, int right, int bottom);
	}

}
