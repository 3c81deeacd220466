/*
 * Clip page switcher on a black background driven by vertical flings, where a downward fling calls
 * clearPages and an upward one recycle, each starting a switch only when the center page view can
 * no longer scroll along its axis.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;

import cn.elvetro.manga.logic.ReaderTypes.PageProvider;

public class ClipMangaSwitcher extends BaseMangaSwitcher {

	public ClipMangaSwitcher(Context context) {
		super(context);
	}

	@Override
	public void setTransition(PageProvider loader) {
		super.setTransition(loader);
		setBackgroundColor(Color.BLACK);
	}
	
	@Override
	public boolean onFlingGesture(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean bHandled = false;
		float oxVelocity = Math.abs(velocityX);
		float oyVelocity = Math.abs(velocityY);
		// Only flings that are mostly vertical are consumed; mostly horizontal ones return false.
		if (oyVelocity > oxVelocity) {
			if (velocityY > 0) {
				clearPages();
			} else {
				recycle();
			}
			bHandled = true;
		} 
		return bHandled;
	}

	@Override
	protected int getChildrenResourceId() {	
		return R.layout.view_bukaclip_in_switcher;
	}

	@Override
	public int getCurrentIndex() {
		// A fixed value, independent of the page window's current index.
		return 3;
	}

	@Override
	public void recycle() {
		BukaSubViewInSwitcher centerSubView = pageWindow.getCenterSubView();
		// While the center view can still scroll horizontally, the gesture is left to it.
		if (!centerSubView.canScrollHorizontally()) {
			super.recycle();
		}
	}

	@Override
	public void clearPages() {

		BukaSubViewInSwitcher centerSubView = pageWindow.getCenterSubView();
		// While the center view can still scroll vertically, no switch starts.
		if (!centerSubView.canScrollVertically()) {
			super.clearPages();
		}
	}
	
}
