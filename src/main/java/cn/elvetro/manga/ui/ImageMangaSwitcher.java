/*
 * Horizontal page switcher in which a drag moves the page transition step by step and a fling
 * completes it, with a reversed mode that mirrors horizontal direction. On touch down it records
 * how far the foreground image overflows its edges. While the image has room on the leading side,
 * drags and flings go to the image first and page dragging is slowed. prepareSwitch always
 * installs the backward animation, while drag and fling then swap in the forward animation through
 * the superclass setter, leaving the stored backward one unchanged. Reversed mode uses a plain
 * slide for both.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import cn.elvetro.common.widget.SwitchLayout;

public class ImageMangaSwitcher extends BaseMangaSwitcher {

	private SwitchLayout.PageTransition forwardAnimation = new SwitchLayout.AnimSetSlideAndFade();
	private SwitchLayout.PageTransition backwardAnimation = new SwitchLayout.AnimSetSlideAndFade();
	private Rect imageBoundsOffset = null;
	private boolean reversed = false;

	public ImageMangaSwitcher(Context context, boolean reversed) {
		super(context);
		this.reversed = reversed;
		if (reversed) {
			forwardAnimation = new SlideAnimation();
			backwardAnimation = new SlideAnimation();
		}
	}

	@Override
	public SwitchLayout.PageTransition setTransition(SwitchLayout.PageTransition trans) {
		backwardAnimation = trans;
		return super.setTransition(trans);
	}

	@Override
	public boolean onTouchDown(MotionEvent e) {
		// Captured once per touch, so damping and fling blocking use the image state from the
		// start of the gesture.
		View viewFront = getForegroundView();
		if (viewFront != null && viewFront instanceof ViewBukaImageInSwitcher) {
			imageBoundsOffset = ((ViewBukaImageInSwitcher) viewFront).getImageBoundsOffset();
		} else {
			imageBoundsOffset = null;
		}
		return super.onTouchDown(e);
	}

	@Override
	public boolean onScrollGesture(MotionEvent e1, MotionEvent e2, float diffX, float diffY) {
		boolean intercept = false;
		// Total horizontal travel since touch down, negated in reversed mode.
		float dx;
		if (reversed)
			dx = e1.getX() - e2.getX();
		else
			dx = e2.getX() - e1.getX();
		boolean forward;
		if (reversed)
			forward = !isForward();
		else
			forward = isForward();
		if (!isSwitching()) {
			// A new drag needs more than 30 pixels of travel; moving left (dx < 0) prepares a
			// forward switch.
			if (Math.abs(dx) > 30 && prepareSwitch(dx < 0)) {
				// could be cancelled by prepareSwitch
				super.setTransition(forwardAnimation);
			} else {
				return intercept;
			}
		} else {
			//prepared already,deal with child view special states
			View viewFront = getForegroundView();
			if (viewFront != null && viewFront instanceof ViewBukaImageInSwitcher) {
				ViewBukaImageInSwitcher imageView = (ViewBukaImageInSwitcher) viewFront;
				Rect rectOffset = imageView.getImageBoundsOffset();
				int offset = 0;
				if (rectOffset != null)
					offset = forward ? rectOffset.right : rectOffset.left;
				if (offset > 0) {
					boolean bScrolled = imageView.onScrollBy(diffX, diffY, e2.getX() - e1.getX(), e2.getY() - e1.getY());
					if (bScrolled)
						return true;
				}
			}
		}
		boolean pageForward = (forward ? 1 : -1) * diffX > 0;
		if (reversed)
			diffX = -diffX;
		// Step as a fraction of width: diffX 50 on a 1000-wide view gives 0.05, negative when not
		// pageForward.
		float pageStep = pageForward ? Math.abs(diffX / getWidth()) : -Math.abs(diffX / getWidth());
		// damping
		if (imageBoundsOffset != null && (forward ? imageBoundsOffset.right : imageBoundsOffset.left) > 0) {
			// With overflow at touch down, 0.05 shrinks to 0.0165.
			pageStep *= 0.33f;
		}
		float pageProgress = getSwitchProgress() + pageStep;
		// Crossing 0 or 1 ends the current switch and prepares the next one, carrying the
		// remainder: 0.98 + 0.05 = 1.03 finishes forward and continues at 0.03, and -0.02 restarts
		// at 0.02.
		if (pageProgress <= 0) {
			finishSwitch(false);
			boolean prepareForward = dx < 0; // prepare forward? true
			prepareSwitch(prepareForward);
			super.setTransition(forwardAnimation);
			// prepare the progress value for the view switch
			pageProgress = -pageProgress;
		} else if (pageProgress >= 1) {
			finishSwitch(true);
			boolean prepareForward = dx < 0; // prepare forward? true
			prepareSwitch(prepareForward);
			super.setTransition(forwardAnimation);
			// prepare the progress value for the view switch
			pageProgress -= 1;
		}
		setSwitchProgress(pageProgress);
		return true;
	}

	@Override
	public boolean prepareSwitch(boolean directionForward) {
		setTransition(backwardAnimation);
		return super.prepareSwitch(directionForward);
	}

	@Override
	public boolean onFlingGesture(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean bHandled = false;
		float dx;
		if (reversed)
			dx = e1.getX() - e2.getX();
		else
			dx = e2.getX() - e1.getX();

		// A fling continues a running switch or starts one; if prepareSwitch refuses, it is not
		// handled.
		if (isSwitching() || prepareSwitch(dx < 0)) {
			boolean forward;
			if (reversed)
				forward = !isForward();
			else
				forward = isForward();
			View viewFront = getForegroundView();
			if (viewFront != null && viewFront instanceof ViewBukaImageInSwitcher) {
				ViewBukaImageInSwitcher imageView = (ViewBukaImageInSwitcher) viewFront;
				if (imageView.isImageReady()) {
					// If the image overflowed on the leading side at touch down, the fling is left
					// unhandled and no switch starts.
					if (imageBoundsOffset != null && (forward ? imageBoundsOffset.right : imageBoundsOffset.left) > 0) {
						return bHandled;
					}
					Rect rectOffset = imageView.getImageBoundsOffset();
					int offset = 0;
					if (rectOffset != null)
						offset = forward ? rectOffset.right : rectOffset.left;
					if (offset > 0) {
						// Requires the foreground image view to also be a
						// BukaSubViewInSwitcherImpl.
						boolean bScrolled = ((BukaSubViewInSwitcherImpl) imageView).onFlingBy(velocityX, velocityY);
						if (bScrolled)
							return true;
					}
				}
			}

			// Forward with velocityX -2000 on a 1000-wide view gives forwardFling true and
			// startSwitch(true, 2).
			boolean forwardFling = (forward ? -1 : 1) * velocityX > 0;
			float vx = reversed ? -velocityX : velocityX;
			float velocityScale = Math.abs(vx / getWidth());
			super.setTransition(forwardAnimation);
			startSwitch(forwardFling, (forwardFling ? 1 : -1) * velocityScale);
			bHandled = true;
		}
		return bHandled;
	}

	@Override
	protected int getChildrenResourceId() {
		return R.layout.view_bukaimg_in_switcher;
	}

	@Override
	public int getCurrentIndex() {
		// A fixed value, independent of the page window's current index.
		return 2;
	}
	
	private static class SlideAnimation implements SwitchLayout.PageTransition {

		@Override
		public int getDuration() {
			return 500;
		}

		@Override
		public SwitchLayout.TransformState createTransform(float progress, int width, int height) {
			SwitchLayout.TransformState trans = new SwitchLayout.TransformState();
			// Shifts by progress times width plus a 1/20 gap (integer division): width 1080 at
			// progress 0.5 gives (54 + 1080) × 0.5 = 567.
			float tx = (width / 20 + width) * progress;
			trans.translateX = tx;
			return trans;
		}
	}
}
