/*
 * Lets the user drag an activity's content to the right, then release or fling to close the
 * activity. attachToActivity moves the window's decor content into this layout, and dragging
 * scrolls the layout to a negative scrollX so the content slides right beside a drawn shadow.
 * onInterceptTouchEvent decides for each gesture whether the drag belongs to this layout or to a
 * child (asked through OnInterceptEventListener), and onTouchEvent then follows the finger. On
 * release, scrollBack or scrollToFinish starts the Scroller, and computeScroll steps it each frame
 * and finishes the activity when that was chosen. attachToActivity must run before touch events,
 * since it sets activity and content and creates the gesture detector.
 */
package cn.elvetro.manga.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.NightModeManager;

public class SwipeBackLayout extends FrameLayout {

	/**
	 * A true answer from shouldIntercept means the touched view handles this horizontal drag
	 * itself, and onSwipeBack is called after a swipe has finished the activity.
	 */
	public interface OnInterceptEventListener {
		boolean shouldIntercept(View v, float diff, float x, float y);

		void onSwipeBack();
	}

	private boolean gestureEnabled = true;

	/**
	 * The child-or-layout decision is made only on the first qualifying move of a gesture. When a
	 * child claims the gesture, childConsumed also blocks the fling and the finish.
	 */
	private boolean firstMove;
	private boolean childConsumed;

	private float downX;
	private float downY;
	/**
	 * Set when a down reaches onTouchEvent, so that the first move there re-reads downX.
	 */
	private boolean downPending;
	private float lastX;
	private float touchSlop;

	private boolean flinging;
	private int flingDistance;
	private int width;

	private boolean scrolling;
	private boolean shouldFinish;
	/**
	 * Measured in radians, about 46 degrees, against atan2(|dy|, dx). For example, dx=100, dy=50
	 * gives 0.46 and counts, dx=50, dy=100 gives 1.11 and does not, and any leftward move exceeds
	 * pi/2.
	 */
	private final float maxAngle = (float) 0.8;
	private double angle;

	private int screenWidth;

	private GestureDetector gestureDetector;

	private Scroller scroller;
	private Activity activity;
	private View content;
	private OnInterceptEventListener interceptListener;
	private Drawable shadow;

	public SwipeBackLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwipeBackLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scroller = new Scroller(context);
		screenWidth = DisplayUtil.getScreenWidth(context);
		// A drag longer than a third of the screen counts toward a fling: a screen 1080 px wide
		// gives 360 px.
		flingDistance = (int) (screenWidth / 3f);
		shadow = getResources().getDrawable(R.drawable.shadow_left);
	}

	/**
	 * Hit-tests children from last to first, so those drawn on top come first. It uses translated
	 * bounds and passes coordinates local to each child, a true answer anywhere on the hit path
	 * wins, and the view itself is asked last. interceptListener must be non-null here.
	 */
	private boolean shouldInterceptAt(View v, float diff, float x, float y) {
		if (v instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) v;

			for (int n = parent.getChildCount() - 1; n >= 0; n--) {
				View item = parent.getChildAt(n);
				float left = item.getLeft() + item.getTranslationX();
				float right = item.getRight() + item.getTranslationX();
				float top = item.getTop() + item.getTranslationY();
				float bottom = item.getBottom() + item.getTranslationY();
				if (x >= left && x <= right && y >= top && y <= bottom) {
					float px = x - left;
					float py = y - top;
					if (shouldInterceptAt(item, diff, px, py)) {
						return true;
					}
				}
			}
		}

		return interceptListener.shouldIntercept(v, diff, x, y);
	}

	private void scrollToFinish() {
		// scrollX is negative while dragged, so distance is what is left to slide off. With width
		// 1080 and scrollX -300 it slides 780 px over 780 ms, or 260 ms after a fling, and ends at
		// -1079.
		float distance = width + (float) content.getScrollX();
		float duration = Math.abs(distance);
		if (flinging) {
			duration = duration / 3;
		}
		scroller.startScroll(content.getScrollX(), 0, -(int) distance + 1, 0,
				(int) duration);
		postInvalidate();
	}

	private void scrollBack() {
		// The duration in ms equals the pixels to travel, so a scrollX of -300 returns to 0 in 300
		// ms.
		int scrollX = content.getScrollX();
		scroller.startScroll(content.getScrollX(), 0, -scrollX, 0,
				Math.abs(scrollX));
		postInvalidate();
	}

	/**
	 * Looks for the view tagged tag_night anywhere in the window, and firstChild records whether
	 * it is already a direct child of this layout. With night mode on, that view is moved into
	 * this layout and raised above the content, so it slides along with it. With night mode off,
	 * it is removed from both parents.
	 */
	public void updateNightMode() {
		boolean firstChild = false;
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		View nightView = decorView.findViewWithTag("tag_night");
		for (int n = 0; n < getChildCount(); n++) {
			if (nightView == null || getChildAt(n).equals(nightView)) {
				firstChild = true;
				break;
			}
		}
		if (NightModeManager.getInstance().isEnabled()) {
			if (nightView != null) {
				decorView.removeView(nightView);
				if (!firstChild) {
					addView(nightView);
				}
				bringChildToFront(nightView);
			}
		} else {
			if (nightView != null) {
				decorView.removeView(nightView);
				if (firstChild) {
					removeView(nightView);
				}
			}
		}
	}

	public void attachToActivity(Activity ac) {
		activity = ac;
		content = this;

		// The decor child now moves with the swipe, so it is given the theme's window background,
		// which then travels with the content.
		final TypedArray a = ac.getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.windowBackground });
		int background = a.getResourceId(0, 0);
		a.recycle();

		ViewGroup decorView = (ViewGroup) ac.getWindow().getDecorView();
		ViewGroup decorChild = (ViewGroup) decorView.getChildAt(0);

		decorChild.setBackgroundResource(background);
		// A view can have only one parent, so the decor child is detached before being added here,
		// and this layout then takes its place in the decor view.
		decorView.removeView(decorChild);
		addView(decorChild);

		decorView.addView(this);

		gestureDetector = new GestureDetector(ac, new SwipeGestureListener());
		screenWidth -= 10;
	}

	@Override
	public void computeScroll() {
		// postInvalidate keeps computeScroll running each frame while the Scroller runs. On the
		// frame where it ends, the activity is finished if a finish was chosen and no child owned
		// the gesture.
		if (scroller.computeScrollOffset()) {
			content.scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();

			if (!childConsumed && scroller.isFinished()) {
				if (shouldFinish) {
					activity.finish();
					if (interceptListener != null) {
						interceptListener.onSwipeBack();
					}
				}
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// Draws a shadow strip one intrinsic width wide that ends at the content's left edge. It
		// is skipped once the Scroller's x exceeds screenWidth in magnitude, which
		// attachToActivity reduced by 10.
		if (shadow != null && content != null) {
			int left = content.getLeft() - shadow.getIntrinsicWidth();
			int right = left + shadow.getIntrinsicWidth();
			int top = content.getTop();
			int bottom = content.getBottom();
			if (Math.abs(scroller.getCurrX()) <= screenWidth) {
				shadow.setBounds(left, top, right, bottom);
				shadow.draw(canvas);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Defaults to true, so a qualifying move is taken from the children unless a child claims
		// it.
		boolean r = true;

		if (!gestureEnabled) {
			r = super.onInterceptTouchEvent(ev);
			return r;
		}

		gestureDetector.onTouchEvent(ev);
		switch (ev.getAction()) {
		// The down is recorded but not intercepted, so children still receive it, and lastX is
		// primed so that onTouchEvent's first delta starts here.
		case MotionEvent.ACTION_DOWN:
			downX = ev.getRawX();
			lastX = downX;
			downY = ev.getRawY();
			firstMove = true;
			childConsumed = false;
			break;
		case MotionEvent.ACTION_MOVE: {
			boolean intercept = true;
			float rawX = ev.getRawX();
			angle = Math.atan2(Math.abs(ev.getRawY() - downY), rawX - downX);
			// Only rightward moves past the touch slop and within maxAngle are considered; all
			// other moves fall through to FrameLayout's own handling.
			if (rawX - downX > touchSlop && angle < maxAngle) {
				// A true answer from the listener means a child handles the
				// drag; once decided, later moves are left to the children.
				if (interceptListener != null
						&& (!firstMove || (childConsumed = shouldInterceptAt(
								this, rawX - downX, ev.getX(), ev.getY())))) {
					firstMove = false;
					intercept = false;
				}
				if (intercept)
					return r;
			}
		}
			break;
		default:
			break;
		}

		r = super.onInterceptTouchEvent(ev);
		return r;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// Cached for the half-width release threshold and for the finish distance.
			width = getWidth();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A down arrives here only when no child took it.
			downPending = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downPending) {
				downX = ev.getRawX();
				downPending = false;
			}
			float rawX = ev.getRawX();
			// lastX - rawX is negative when the finger moves right, so scrollBy shifts the content
			// right.
			float scrollX = lastX - rawX;
			float diff = rawX - downX;
			int currentScrollX = content.getScrollX();
			lastX = rawX;
			angle = Math.atan2(Math.abs(ev.getRawY() - downY), rawX - downX);
			if (diff > touchSlop && angle < maxAngle) {
				scrolling = true;
			}
			// The content never scrolls left past 0. From a scrollX of -5, a 10 px move left would
			// reach 5, so it is clamped with scrollTo(0, 0).
			if (scrolling && currentScrollX <= 0) {
				if (currentScrollX + scrollX >= 0) {
					content.scrollTo(0, 0);
					break;
				}
				content.scrollBy((int) scrollX, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			scrolling = false;
			// With width 1080 the threshold is -540: a release at -400 slides back, and one at
			// -600 slides out. The gesture detector has already seen this up, so flinging set by
			// onFling is current here and forces the finish.
			if (!flinging && content.getScrollX() > -width / 2) {
				scrollBack();
				shouldFinish = false;
			} else {
				shouldFinish = true;
				scrollToFinish();
			}
			break;
		}
		// Always returning true keeps move and up events coming to this layout for the rest of the
		// gesture.
		return true;
	}

	public void setEnableGesture(boolean enable) {
		gestureEnabled = enable;
	}

	public void setOnInterceptEventListener(
			OnInterceptEventListener interceptEventListener) {
		interceptListener = interceptEventListener;
	}

	/**
	 * Time of the last down seen by the gesture detector, used for the 400 ms fling limit.
	 */
	private long downTime;

	private class SwipeGestureListener implements
			GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent arg0) {
			downTime = System.currentTimeMillis();
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (e1 != null && e2 != null) {
				long nowTime = System.currentTimeMillis();
				long deltaTime = nowTime - downTime;
				// Each fling clears flinging, and only a fast rightward fling sets it again. It
				// must come within 400 ms of the down, either move more than flingDistance or
				// exceed 2500 px/s, and stay under 0.5 rad. A leftward fling has a negative
				// deltaX, so its angle exceeds pi/2 and it fails.
				flinging = false;
				float deltaX = e2.getX() - e1.getX();
				float deltaY = Math.abs(e2.getY() - e1.getY());
				angle = Math.atan2(deltaY, deltaX);
				if ((e2.getX() - e1.getX() > flingDistance || Math
						.abs(velocityX) > 2500) && angle < 0.5) {
					if (!childConsumed && deltaTime < 400) {
						shouldFinish = true;
						flinging = true;
						scrollToFinish();
					}
				}
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent arg0) {
		}

		@Override
		public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
				float arg2, float arg3) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent arg0) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent arg0) {
			return false;
		}

	}
}
