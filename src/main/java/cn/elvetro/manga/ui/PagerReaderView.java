package cn.elvetro.manga.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import cn.elvetro.common.widget.MangaPageView;
import cn.elvetro.manga.logic.ReaderEvents;
import cn.elvetro.manga.logic.ReaderView;

/**
 * View type 1: the scrolling strip of pages, reporting its events to the reader.
 */
public class PagerReaderView extends MangaPageView implements ReaderView {
	private ReaderEvents events;
	private View headerView;
	private View footerView;

	public PagerReaderView(Context context) {
		super(context);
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
		footerView = view;
	}

	@Override
	public void setHeaderView(View view) {
		headerView = view;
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
		return events != null && events.onFlingRequest((int) e.getRawX(), (int) e.getRawY());
	}
}
