/*
 * Stacks a title view, an IndicateView and a ViewPager vertically and lets a vertical drag slide
 * the title up or down by changing its top margin, between 0 and -maxTopOffset, so everything
 * below moves with it. onInterceptTouchEvent decides once per gesture, after touchSlop of
 * movement, whether to take the drag from the children. onTouchEvent then moves the title on each
 * move and, on release, starts a 200 ms decelerating animation when the speed reaches
 * minFlingVelocity. Both touch methods share lastTouchY and the velocity tracker. maxTopOffset is
 * recomputed on each measure, and each layout reports the title's top to OnTopChangeListener.
 */
package cn.elvetro.manga.md.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import cn.elvetro.manga.md.model.UserProfile;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

public class LinkedScrollLayout extends LinearLayout {
	public interface OnTopChangeListener {
		void onTopChanged(float top, float scrollRange);
	}

	private UserCenterTitleView titleView;
	private IndicateView indicateView;
	private ViewPager contentPager;
	private SelectableFragmentAdapter adapter;

	/**
	 * Set on ACTION_DOWN in onInterceptTouchEvent; onTouchEvent advances lastTouchY as the drag
	 * proceeds.
	 */
	private float downX;
	private float lastTouchY;
	private VelocityTracker velocityTracker; // 速度追踪器
	private ValueAnimator titleAnimator; // 控制titleview位置改变的
	/**
	 * Set after the first move past touchSlop, so the intercept decision is made only once per
	 * gesture.
	 */
	private boolean scrollChecked = false;
	private int minFlingVelocity; // 最小移动速度,小于该速度不进行惯性动画
	private int minMoveDistance; // 最小的移动距离，小于该距离不移动
	private int touchSlop; // 滑动状态的判定距离
	/**
	 * The title's top is kept between -maxTopOffset and 0.
	 */
	private int maxTopOffset; // 最大能滑动的距离
	private int blockedTopHeight; // titleview被遮住的高度
	private ValueAnimator.AnimatorUpdateListener updateListener = new TitleAnimatorUpdateListener();

	OnTopChangeListener topChangeListener;

	public LinkedScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Thresholds are converted from dp so the gesture feels the same across screen densities.
		minMoveDistance = DisplayUtil.dipToPx(1.5f, context);
		touchSlop = DisplayUtil.dipToPx(5.0f, context);

		LayoutInflater.from(context).inflate(R.layout.view_sticky_layout, this, true);
		titleView = findViewById(R.id.user_detail_title_udtv);
		indicateView = findViewById(R.id.user_detail_iv);
		contentPager = findViewById(R.id.user_detail_vp);

		// 初始化速度追踪器
		velocityTracker = VelocityTracker.obtain();
		// 计算最小移动速度
		minFlingVelocity = DisplayUtil.dipToPx(24, context);
	}

	/** 开始titleview 惯性动画 */
	private void startTitleAnimation(float yVelocity) {
		// Each fling builds a new animator; the shared update listener moves the title on every
		// frame.
		createTitleAnimator(yVelocity);
		titleAnimator.addUpdateListener(updateListener);
		titleAnimator.start();
	}

	private boolean isVerticalDrag(float offsetX, float offsetY) {
		if (offsetY > offsetX) {
			return true;
		}
		return false;
	}

	/** 创建titleview移动的属性动画 */
	private void createTitleAnimator(float fling) {
		// The fling velocity is used directly as a distance, and the end is kept within
		// -maxTopOffset and 0. Example: top -50, velocity -300 and maxTopOffset 200 give -350,
		// clamped to -200.
		float currentHeadY = titleView.getTop();
		float endPos = currentHeadY + fling;
		if (endPos > 0) {
			endPos = 0;
		}
		else if (endPos < -maxTopOffset) {
			endPos = -maxTopOffset;
		}
		float startPos = currentHeadY;
		titleAnimator = ValueAnimator.ofFloat((float) startPos, (float) endPos);
		titleAnimator.setDuration(200);
		titleAnimator.setInterpolator(new DecelerateInterpolator());
	}

	/** 设置标题布局的顶部位置 */
	private void setTitleViewTop(int endHeight) {
		// 移动距离过小时不动
		float nowTop = titleView.getTop();
		float moveLen = Math.abs(endHeight - nowTop);
		// Example with minMoveDistance 3 px: a request to go from top -10 to -12 is ignored, and
		// onTouchEvent keeps lastTouchY so the offset grows until it passes.
		if (moveLen < minMoveDistance) {
			return;
		}
		// 移动到头时不动
		if (endHeight > 0) {
			if (nowTop == 0) {
				return;
			}
			endHeight = 0;
		}
		if (endHeight < -maxTopOffset) {
			if (nowTop == -maxTopOffset) {
				return;
			}
			endHeight = -maxTopOffset;
		}
		// The title moves through its top margin, so LinearLayout shifts it and every child below
		// it, and onLayout then reports the new top.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
		layoutParams.setMargins(0, endHeight, 0, 0);
		titleView.requestLayout();
	}

	public int getChosePosition() {
		return contentPager.getCurrentItem();
	}

	public UserCenterTitleView.ButtonState getTitleViewBtState() {
		return titleView.getBtState();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// isPageEnabled needs the adapter, so without one every touch is left to the children.
		if (adapter == null) {
			return false;
		}
		boolean intercept = false;
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 停止动画
				if (titleAnimator != null && titleAnimator.isRunning()) {
					titleAnimator.cancel();
				}
				downX = ev.getX();
				lastTouchY = ev.getY();
				// Reset so each gesture gets a new vertical-drag check.
				scrollChecked = false;
				if (velocityTracker != null) {
					velocityTracker.clear();
				}
				// 继续执行ACTION_MOVE的判断
			case MotionEvent.ACTION_MOVE:
				// 移动的触点距离down点的横向距离和纵向距离
				float currentX = ev.getX();
				float currentY = ev.getY();
				// On ACTION_DOWN both offsets are 0, so the decision is always made on a later
				// ACTION_MOVE.
				float currentOffsetY = Math.abs(currentY - lastTouchY);
				float currentOffsetX = Math.abs(currentX - downX);
				// 只检查一次是否是垂直拖动
				if (!scrollChecked && currentOffsetY > touchSlop) {
					//垂直拖动时
					if (isVerticalDrag(currentOffsetX, currentOffsetY)) {
						//标题尚未滑到最大位置时拦截
						if (titleView.getTop() != -maxTopOffset) {
							intercept = true;
						}
						else if (currentY - lastTouchY > 0 && adapter.isPageEnabled(contentPager.getCurrentItem())) {
							//若标题已固定、viewpager显示区域于顶部、手指向下拉动
							intercept = true;
						}
					}
					scrollChecked = true;
				}
				break;
			default:
				break;
		}
		return intercept;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (topChangeListener != null) {
			topChangeListener.onTopChanged(titleView.getTop(), titleView.getBgHeight());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children must be measured first so the title height read below is current. Example: a
		// 300 px title with blockedTopHeight 80 can move up to -220.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		//最大可滚动范围 = childView高度 - 手动设置的压在background上的部分
		maxTopOffset = titleView.getMeasuredHeight() - blockedTopHeight;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consume = true;
		// Obtained again if onDetachedFromWindow recycled it and the view was attached again.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			velocityTracker.clear();
		}
		velocityTracker.addMovement(event);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				//只有点击标题栏才有效
				consume = event.getY() < titleView.getBottom();
				break;
			case MotionEvent.ACTION_MOVE:
				float y = event.getY();
				//移动距离
				float yOffset = y - lastTouchY;
				// Example: title top -40 and the finger 12 px above lastTouchY give newTop -52.
				int newTop = (int) (titleView.getTop() + yOffset);
				// Small moves keep the last touch point so they add up.
				if (Math.abs(newTop - titleView.getTop()) >= minMoveDistance) {
					lastTouchY = y;
				}
				setTitleViewTop(newTop);
				break;
			case MotionEvent.ACTION_UP:
				VelocityTracker velocityTracker = this.velocityTracker;
				// 计算当前速度(每300毫秒移动多少个像素)
				velocityTracker.computeCurrentVelocity(300);
				// A slow release leaves the title where the drag put it.
				if (Math.abs(velocityTracker.getYVelocity()) < minFlingVelocity)
					break;
				startTitleAnimation(velocityTracker.getYVelocity());
				break;
			default:
				break;
		}
		return consume;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (velocityTracker != null) {
			velocityTracker.recycle();
			// Nulled so onTouchEvent knows to obtain a new tracker.
			velocityTracker = null;
		}
	}

	public void setAdapter(SelectableFragmentAdapter adapter) {
		// A null adapter is ignored and the previous one stays.
		if (adapter != null) {
			this.adapter = adapter;
			contentPager.setAdapter(this.adapter);
			indicateView.setViewPager(contentPager);
		}
	}

	public void setBlockedTopHeight(int blockedTopHeight) {
		this.blockedTopHeight = blockedTopHeight;
		// Uses the last measured title height; onMeasure recomputes the offset on every pass
		// anyway.
		this.maxTopOffset = titleView.getMeasuredHeight() - this.blockedTopHeight;
	}

	public void setCellName(String[] cellNames) {
		indicateView.setCellName(cellNames);
	}

	public void setCellNum(int cellNum) {
		indicateView.setCellNum(cellNum);
	}

	public void setCountNum(int[] num) {
		indicateView.setCountNum(num);
	}

	public void setCurrentPage(int page) {
		contentPager.setCurrentItem(page);
	}

	public void setDefaultChooseCell(int defaultChooseCell) {
		indicateView.setDefaultChooseCell(defaultChooseCell);
	}

	public void setFansListener(OnClickListener listener) {
		titleView.setFansListener(listener);
	}

	public void setFollowedListener(OnClickListener listener) {
		titleView.setFollowedListener(listener);
	}

	public void setOnTitleBgColorListener(UserCenterTitleView.ColorListener listener) {
		titleView.setListener(listener);
	}

	public void setTitleBtClickListener(OnClickListener listener) {
		titleView.setTitleBtClickListener(listener);
	}

	public void setTitleViewBtState(UserCenterTitleView.ButtonState state) {
		titleView.setBtState(state);
	}

	public void setTitleViewDataSource(UserProfile info) {
		titleView.setDataSource(info);
	}

	public void setTopChangeListener(OnTopChangeListener topChangeListener) {
		this.topChangeListener = topChangeListener;
	}

	private class TitleAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

		@Override
		public void onAnimationUpdate(ValueAnimator animator) {
			// Values run from the title's top at the start of the fling to the clamped end;
			// setTitleViewTop skips steps smaller than minMoveDistance until they add up.
			Float endBottom = (Float) animator.getAnimatedValue();
			setTitleViewTop(endBottom.intValue());
		}
	}
}
