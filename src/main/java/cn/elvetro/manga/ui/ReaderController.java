package cn.elvetro.manga.ui;

/**
 * What ViewBukaReader reports to the screen that hosts it, whatever view type is showing.
 */
public class ReaderController {

	public interface ReaderCallback {
		/** The shown page changed: page, clip (0xffff in strip modes), page or clip count, chapter. */
		void onPageChanged(int page, int clipPage, int clipCount, int chapter);

		void onRegionChanged(int readMode, int flags, int width, int height);

		/** 0: the first page is on screen; 2: the view is at its edge. */
		void onPageFlip(int pageType, int arg);

		/** A tap the view did not use itself, in screen coordinates. */
		boolean onTap(int x, int y);

		void onPageCount(int pageCount);

		void onSlotChanged(int readMode);
	}
}
