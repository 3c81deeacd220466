package cn.elvetro.common.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Shows one view of an adapter at a time and flips to the next or previous one, by a horizontal
 * fling or by flip(). With rightToLeft the next view comes in from the left (a fling to the right
 * goes forward), otherwise from the right. Subclasses set canFlipNext and canFlipPrevious.
 */
public class FlipView extends FrameLayout {

	public interface OnViewFlipListener {
		/** The flip to index is starting. */
		void onFlipTo(int index);

		/** The flip has ended and view is shown at index. */
		void onFlip(View view, int index);
	}

	protected boolean canFlipNext = true;
	protected boolean canFlipPrevious = true;

	private final boolean rightToLeft;
	private final GestureDetector gestureDetector;
	private Adapter adapter;
	private OnViewFlipListener listener;
	private int current = 0;
	private View currentView;
	private boolean flipping = false;

	public FlipView(Context context, boolean rightToLeft) {
		super(context);
		this.rightToLeft = rightToLeft;
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.abs(velocityX) <= Math.abs(velocityY))
					return false;
				boolean forward = rightToLeft ? velocityX > 0 : velocityX < 0;
				if (forward ? !canFlipNext : !canFlipPrevious)
					return false;
				flip(forward);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return onSingleTap(e);
			}
		});
	}

	/** A single tap on the view; subclasses report it. */
	protected boolean onSingleTap(MotionEvent e) {
		return false;
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		refreshAll();
	}

	public void setOnViewFlipListener(OnViewFlipListener listener) {
		this.listener = listener;
	}

	public void setSelection(int index) {
		current = index;
		refreshAll();
	}

	public boolean isFlipping() {
		return flipping;
	}

	/** Shows the adapter's view for the current index again. */
	public void refreshAll() {
		View view = adapter == null ? null : adapter.getView(current, null, this);
		if (view != currentView) {
			removeAllViews();
			if (view != null) {
				if (view.getParent() instanceof ViewGroup)
					((ViewGroup) view.getParent()).removeView(view);
				addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			currentView = view;
		}
		if (currentView != null)
			currentView.invalidate();
	}

	/** Redraws child when it is shown; a child that has become the current view is put in place. */
	public void refreshChild(View child) {
		if (child == currentView)
			child.invalidate();
		else if (adapter != null && adapter.getView(current, null, this) == child)
			refreshAll();
	}

	public void flip(boolean forward) {
		if (adapter == null || flipping)
			return;
		final int index = forward ? current + 1 : current - 1;
		if (index < 0 || index >= adapter.getCount())
			return;
		if (listener != null)
			listener.onFlipTo(index);
		current = index;
		refreshAll();
		final View view = currentView;
		if (view == null || getWidth() == 0) {
			if (listener != null)
				listener.onFlip(view, index);
			return;
		}
		flipping = true;
		boolean fromRight = forward != rightToLeft;
		view.setTranslationX(fromRight ? getWidth() : -getWidth());
		view.animate().translationX(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				flipping = false;
				if (listener != null)
					listener.onFlip(view, index);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
