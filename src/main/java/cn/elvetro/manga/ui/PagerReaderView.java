/*
 * Shows a strip of pages through the base page view, widened by one page on each side for a header
 * and a footer view. The reader's own range is kept in firstPage and lastPage, while the base view
 * gets the widened range. The provider given to setTransition is wrapped: the extra pages are
 * answered here with the edge view and a full-view slice, and every other page goes to the real
 * provider. Scroll, show, tap and end-of-strip notices go to the ReaderEvents callback when one is
 * set.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import cn.elvetro.common.widget.MangaPageView;
import cn.elvetro.manga.cache.PageStore;
import cn.elvetro.manga.logic.ReaderEvents;
import cn.elvetro.manga.logic.ReaderTypes;
import cn.elvetro.manga.logic.ReaderView;

/**
 * View type 1: the scrolling strip of pages, reporting its events to the reader. A footer view is
 * one more page after the strip's last one, and a header view one more before its first, each as
 * tall as the strip.
 */
public class PagerReaderView extends MangaPageView implements ReaderView {
	private ReaderEvents events;
	private final ReaderTypes.PageItem header = new ReaderTypes.PageItem();
	private final ReaderTypes.PageItem footer = new ReaderTypes.PageItem();
	/**
	 * The reader's range without header and footer. The starting pair 0 and -1 is an empty range,
	 * so before setPageRange a footer stands at page 0.
	 */
	private int firstPage = 0;
	private int lastPage = -1;

	public PagerReaderView(Context context) {
		super(context);
		footer.type = 1;
		header.type = 1;
	}

	/** The header or footer shown as this page, or null. */
	private ReaderTypes.PageItem edgeAt(int page) {
		return footer.view != null && page == lastPage + 1 ? footer
				: header.view != null && page == firstPage - 1 ? header : null;
	}

	@Override
	public void setTransition(final ReaderTypes.PageProvider provider) {
		super.setTransition(provider == null ? null : new ReaderTypes.PageProvider() {
			@Override
			public void loadPage(int page, Object slice, int priority, ReaderTypes.PageCallback callback) {
				ReaderTypes.PageItem edge = edgeAt(page);
				if (edge != null) {
					// A new rect sized to the view at load time, so the edge page fills the view
					// at its current size.
					edge.rect = new Rect(0, 0, getWidth(), getHeight());
					callback.onPageLoaded(0, page, slice, edge, 0);
				} else {
					provider.loadPage(page, slice, priority, callback);
				}
			}

			@Override
			public void updatePage(int page, boolean forward, int count, ReaderTypes.PageCallback callback) {
				provider.updatePage(page, forward, count, callback);
			}

			@Override
			public void release() {
				provider.release();
			}

			@Override
			public PageStore.PageRef getPageSource(int page) {
				return provider.getPageSource(page);
			}

			@Override
			public ReaderTypes.PageSlice getSlice(int page) {
				return edgeAt(page) != null
						? new ReaderTypes.PageSlice(1, getWidth(), getHeight()) : provider.getSlice(page);
			}
		});
	}

	@Override
	public void setPageRange(int begin, int end) {
		firstPage = begin;
		lastPage = end;
		// For example, a range of 0 to 9 with both views set gives the base view -1 to 10, with
		// page -1 the header and page 10 the footer.
		super.setPageRange(header.view == null ? begin : begin - 1, footer.view == null ? end : end + 1);
	}

	@Override
	protected void onItemMeasured(View view, int width, int height) {
		// The header and footer keep the strip's height, whatever they measure.
		if (view != footer.view && view != header.view) {
			super.onItemMeasured(view, width, height);
		}
	}

	@Override
	public Bitmap getCurrentImage() {
		return getCurImage();
	}

	@Override
	public int getCurrentIndex() {
		return 1;
	}

	@Override
	public void recycle() {
		scrollToNextPart();
	}

	@Override
	public void clearPages() {
		scrollToPrevPart();
	}

	@Override
	public void setEventCallback(ReaderEvents events) {
		this.events = events;
	}

	@Override
	public void setFooterView(View view) {
		footer.view = view;
		// Re-applying the range makes the base view gain or drop the footer page at once.
		setPageRange(firstPage, lastPage);
	}

	@Override
	public void setHeaderView(View view) {
		header.view = view;
		setPageRange(firstPage, lastPage);
	}

	@Override
	protected void onPicShown(int no) {
		if (events != null) {
			events.onPageShown(no);
		}
	}

	@Override
	protected void onPageScrolled(int requestId, int no) {
		if (events != null) {
			events.onPageRangeChanged(requestId, no);
		}
	}

	@Override
	protected void onScrollFinished() {
		if (events != null) {
			events.onSwitchPage(getCurrentPicNo());
		}
	}

	@Override
	protected void onPageSelected(int type) {
		// 2: the strip reached its end.
		if (type == 2 && events != null) {
			events.onPageDownloaded(0);
		}
	}

	@Override
	protected boolean onTapPic(MotionEvent e) {
		if (super.onTapPic(e)) {
			return true;
		}
		// Taps the base view doesn't handle go to the reader with screen coordinates. Without a
		// callback the tap counts as unhandled.
		return events != null && events.onFlingRequest((int) e.getRawX(), (int) e.getRawY());
	}
}
