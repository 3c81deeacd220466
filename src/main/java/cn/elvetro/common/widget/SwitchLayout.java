/*
 * Shows one adapter page at a time and switches to a neighbouring page by drawing the foreground
 * and the incoming page with per-child transformations. prepareSwitch fetches the next or previous
 * page and adds it beneath the foreground. setSwitchProgress, driven by a drag or by
 * SwitchAnimator, asks the PageTransition for both pages' TransformState, and
 * getChildStaticTransformation applies them when the children draw. finishSwitch then either
 * promotes the incoming page and moves currentIndex, or removes it, and turns the transforms off.
 * An adapter, a foreground set through setForegroundIndex, and a transition must exist before a
 * switch is prepared and driven.
 */
package cn.elvetro.common.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Scroller;

import cn.elvetro.manga.logic.VersionType;

public class SwitchLayout extends FrameLayout {
    /**
     * The page source; every call to getView here passes a null convert view.
     */
    private BaseAdapter adapter = null;

    // 当前显示页面索引
    protected int currentIndex = -1;

    // 前景视图
    protected View foregroundView = null;
    
    // 即将切换过来的视图
    protected View incomingView = null;
    
    // 前景视图变换状态
    protected TransformState foregroundTransform = null;
    
    // 切入视图变换状态
    protected TransformState incomingTransform = null;
    
    // 切换效果
    private PageTransition transition = null;

    // 是否正向切换
    private boolean forward = true;
    
    // 是否正在切换
    private boolean switching = false;
    
    // 切换进度
    private float switchProgress = 0.0f;
    
    // 布局参数
    private final LayoutParams pageLayoutParams = VersionType.isOfficialVersion() ? 
    			new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) :
    			new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);

    // 切换动画
    private SwitchAnimator animator = new SwitchAnimator();
    
    /**
     * 创建切换视图
     * @param context 创建者的上下文
     */
    public SwitchLayout(Context context) {
        super(context);
        
        setup(context);
    }
    
    /**
     * 初始化设置
     * @param context 创建者的上下文环境
     */
    private void setup(Context context) {
        // Without this, FrameLayout never calls getChildStaticTransformation, and the page
        // transforms would not be drawn.
        setStaticTransformationsEnabled(true);
        
        // The animator's Scroller needs a context, so it is created here rather than where the
        // animator is declared.
        animator.setup(context);
    }
    
    /**
     * 把变换状态应用到变换对象上
     */
    private void applyTransform(View v, Transformation transform, TransformState ts) {
    	// clear resets the matrix and alpha, so transforms do not accumulate from one frame to the
    	// next.
    	transform.clear();
    	transform.setTransformationType(Transformation.TYPE_BOTH);
    	transform.setAlpha(ts.alpha);
    	
    	Matrix m = transform.getMatrix();
    	// Post-concatenation applies scale, then rotation, then translation, so translateX moves
    	// the page in unscaled pixels.
    	m.postScale(ts.scaleX, ts.scaleY);
    	m.postRotate(ts.rotation);
    	m.postTranslate(ts.translateX,  ts.translateY);        	    	
    }

    /**
     * 动画类型
     */
    public static interface PageTransition {
    	public int getDuration();    	
    	/**
    	 * progress runs from -1 to +1: 0 means the page sits in place and ±1 means it is fully
    	 * switched out to one side. width and height are the layout's current size.
    	 */
    	public TransformState createTransform(float progress, int width, int height);
    }

    /**
     * 淡出变换效果
     */
	public static class FadeTransition implements PageTransition {
    	/**
    	 * 获取动画时长(ms)
    	 */
    	@Override
    	public int getDuration() {
    		return 50;
    	}
    	
    	/**
    	 * 创建指定位置的变换效果
    	 * @param progress 动画进度 [-1, +1]
    	 * @param width 动画效果的遮罩宽
    	 * @param height 动画效果的遮罩高
         * @return 变换状态
    	 */
    	@Override
    	public TransformState createTransform(float progress, int width, int height) {
    		TransformState ts = new TransformState(); 
    		// Alpha falls linearly with distance from 0: progress 0.25 and -0.25 both give 0.75.
    		ts.alpha = 1.0f - Math.abs(progress);
    		return ts;
    	}
    }
    
    /**
     * 滑动变换效果
     */
	public static class SlideTransition implements PageTransition {
    	/**
    	 * 获取动画时长(ms)
    	 */
    	@Override
    	public int getDuration() {
    		return 500;
    	}
    	
    	/**
    	 * 创建指定位置的变换效果
    	 * @param progress 动画进度 [-1, +1]
    	 * @param width 动画效果的遮罩宽
    	 * @param height 动画效果的遮罩高
         * @return 变换状态
    	 */
    	@Override
    	public TransformState createTransform(float progress, int width, int height) {
    		TransformState ts = new TransformState(); 
    		// With width 1000, integer division adds 50, so progress 0.5 moves the page -525 px
    		// and progress -1 moves it +1050 px, one twentieth of the width past the edge.
    		ts.translateX = -(width/20 + width) * progress;  
    		return ts;
    	}
    }
    
    /**
     * 滑动并淡出: SlideTransition's movement with FadeTransition's alpha.
     */
	public static class AnimSetSlideAndFade extends SlideTransition {
    	@Override
    	public TransformState createTransform(float progress, int width, int height) {
    		// Keeps the parent's translation and sets the fade alpha on the same state object.
    		TransformState ts = super.createTransform(progress, width, height);
    		ts.alpha = 1.0f - Math.abs(progress);
    		return ts;
    	}
    }

    /**
     * 变换状态
     */
    public static class TransformState {
        // 是否可见
        public boolean visible = true;
        
    	/**
    	 * The defaults are the identity: full opacity, and no movement, rotation or scaling. When
    	 * visible is false, getChildStaticTransformation ignores the state entirely.
    	 */
    	public float alpha = 1.0f;
    	public float translateX = 0.0f;
    	public float translateY = 0.0f;
    	public float rotation = 0.0f;
    	
    	public float scaleX = 1.0f;
    	public float scaleY = 1.0f;
    }
    
    /**
     * 切换动画控制器
     */
    class SwitchAnimator implements Runnable {
    	// 进度与滚动坐标之间的换算系数
        private int duration = 1000;
        
        // 是否正向切换
        private boolean forward;
        
        // 动画控制器
        private Scroller scroller = null;
        
        /**
         * Cleared by stop and when run completes; a callback already posted does nothing while
         * this is false.
         */
        private boolean running = false;
    
        public void setup(Context context) {
        	scroller = new Scroller(context);
        }
        
        /**
         * 开始滚动
         * @param forward 是否正向滚动
         * @param duration 滚动时长
         */
        public void start(boolean forward, int duration) {
        	// A zero duration ends the switch at once, without scrolling.
        	if (duration == 0) {
        		finishSwitch(forward);
        		return;
        	}
        	
        	running = true;
        	this.forward = forward;
        	
        	// Starts from the current progress, so an animation after a partial drag continues
        	// from there. Forward true animates to 1, completing the switch, and false animates to
        	// 0, rolling it back.
        	float startProgress = getSwitchProgress();
        	float endProgress = this.forward ? (float)1.0 : 0.0f;
        	
        	// Progress is scaled by 1000 into integer scroller coordinates. From progress 0.3
        	// going forward, startX is 300 and endX is 1000: a 700 scroll over the given
        	// milliseconds.
        	int startX = (int)(startProgress * this.duration);
        	int endX = (int)(endProgress * this.duration);
        	
        	scroller.startScroll(startX, 0, endX - startX, 0, duration);
        	// run re-posts itself on this view's message queue each frame until the end is
        	// reached.
        	post(this);
        }
        
        /**
         * 是否运行中
         * @return true表示运行中, false表示不在运行中
         */
        public boolean isRunning() {
        	return running;
        }

        /**
         * 停止滚动
         */
        public void stop() {
        	running = false;
        }
        
        /**
         * 执行滚动状态检测
         */
        @Override
        public void run() {
        	if (running) {        	
	    		if (scroller.computeScrollOffset()) {
	        		// Converts scroller position back to progress: currX 650 gives 0.65.
	        		float progress = (float)scroller.getCurrX() / (float)duration;
	        		
	        		setSwitchProgress(progress);
	        		// Near the target end the switch is ended; the scroller finishing also ends it.
	        		if (forward ? progress < 0.999 : progress > 0.001) {
	        			post(this);
	        			return;
	        		}
	    		}
        		
        		// Reached when the scroller has finished or progress is within 0.001 of its
        		// target. The animator's own forward flag then chooses commit or rollback in
        		// finishSwitch.
        		finishSwitch(forward);
	    		running = false;
        	}
        }
    }
    
    /**
     * 应用变换
     */
    @Override
    protected boolean getChildStaticTransformation(View child, Transformation transform) {
    	// Only the two switching pages are transformed, and only while their states are visible;
    	// every other child, and these two after finishSwitch, draw untransformed.
    	if (child == foregroundView && foregroundTransform != null && foregroundTransform.visible) {
    		applyTransform(child, transform, foregroundTransform);    
    		return true;
    	}  

    	if (child == incomingView && incomingTransform != null && incomingTransform.visible) {
    		applyTransform(child, transform, incomingTransform);
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * 获取前景视图
     * @return 前景视图
     */
    public View getForegroundView() {
    	return foregroundView;
    }
    
    /**
     * 获取切换进度
     * @return 切换进度
     */
    public float getSwitchProgress() {
    	return switchProgress;
    }
    
    /**
     * 设置页面适配器
     * @param adapter 页面适配器
     */
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }
    
    /**
     * 设置切换效果
     * @param transition 切换效果
     * @return 原切换效果
     */
    public PageTransition setTransition(PageTransition transition) {
    	PageTransition old = this.transition;
    	this.transition = transition;
    	return old;
    }
    
    /**
     * 开始切换到下一页 
     * @param forward 是否正向切换
     * @param duration 未使用, 时长由切换效果决定
     */
    public void startSwitch(boolean forward, float duration) {
    	// Acts only after prepareSwitch has opened a switch and while no animation runs, so calls
    	// during an animation are ignored; animateSwitch behaves the same way.
    	if (isSwitching() && !isAnimating()) {
    		animator.start(forward, transition.getDuration());
    	}
    }
    
    /**
     * 准备切换
     * @param forward 是否向下
     */
    public boolean prepareSwitch(boolean forward) {
    	// A second prepare while switching is refused, so at most one incoming page exists at a
    	// time.
    	if (switching || adapter == null) {
    		return false;
    	}
    	
    	// At currentIndex 5, forward loads page 6 and backward loads page 4; from -1, with no
    	// foreground yet, forward loads page 0.
    	int index = forward ? currentIndex + 1 : currentIndex - 1;
    	if (index < 0 || index >= adapter.getCount())
    		return false;
    	
    	incomingView = adapter.getView(index, null, this);
    	// Refusing the view already in front keeps an adapter that returns the same view from
    	// having it added twice.
    	if (incomingView == null || incomingView == foregroundView) 
    		return false;

    	// Index 0 puts the incoming page first in drawing order, so it is drawn beneath the
    	// foreground.
    	addView(incomingView, 0, pageLayoutParams);
        
    	// Stays GONE until the first setSwitchProgress, so it is not drawn before it has a
    	// transform.
    	incomingView.setVisibility(View.GONE);
    	incomingView.postInvalidate();
    	postInvalidate();
    	
    	this.forward = forward;
    	switching = true;
    	// Progress restarts at 0 here because finishSwitch leaves it at 1.
    	switchProgress = 0.0f;
    	return true;        
    }
    
    /**
     * 设置前景
     * @param index 前景索引(下标为0)
     * @return 原前景索引
     */
    public int setForegroundIndex(int index) {
    	// An out-of-range index or a missing adapter changes nothing and returns the current
    	// index.
    	if (adapter == null || index < 0 || index >= adapter.getCount()) {
    		// 没有此页
    		return currentIndex;
    	}

    	View v = adapter.getView(index, null, this);
    	if (v != null && v != foregroundView) {
    		// The new page is added before the old one is removed; when the adapter returns the
    		// view already in front, no views are added or removed.
    		addView(v, pageLayoutParams);
    		if (foregroundView != null) 
    			removeView(foregroundView);
    	}
    	
    	int oldIndex = currentIndex;
    	currentIndex = index;
    	foregroundView = v;
    	return oldIndex;    	
    }
    
    /**
     * 动画切换完成
     * @param forward 是否正向切换
     */
    public void finishSwitch(boolean forward) {
    	// Returns early when no switch is in progress, so if both the animator and a caller finish
    	// the same switch, it takes effect only once.
    	if (!switching)
    		return;
    	
    	// Here forward means commit versus roll back, while this.forward, the direction chosen in
    	// prepareSwitch, decides how the index moves. For example, prepareSwitch(false) at index 5
    	// followed by finishSwitch(true) shows page 4 and sets currentIndex to 4.
    	if (forward) {
    		if (foregroundView != null)
    			removeView(foregroundView);
    		
    		foregroundView = incomingView;
    		incomingView = null;
    		
    		currentIndex = this.forward ? currentIndex + 1 : currentIndex - 1;
    	} else {
    		// On rollback the foreground stays, and the incoming page is detached.
    		if (incomingView != null)
    			removeView(incomingView);
    	}
    	
    	// 去掉变换
    	if (foregroundTransform != null) {
    		// The states are marked invisible rather than nulled, so getChildStaticTransformation
    		// stops applying them.
    		foregroundTransform.visible = false;
    	}
    	
    	if (incomingTransform != null) {
    		//需要强制移除变换
    		incomingTransform.visible = false;
    	}
    	
    	if (foregroundView.getVisibility() == View.GONE) {
    		foregroundView.setVisibility(View.VISIBLE);
    	}

    	foregroundView.postInvalidate();
    	postInvalidate();
    	
    	// Progress reads 1 after either outcome.
    	switching = false;
    	switchProgress = 1.0f;
    }
    
    /**
     * 是否切换中
     * @return true表示切换中, false表示没有切换
     */
    public boolean isSwitching() {
        return switching;
    }

    /**
     * 执行动画效果
     * @param forward 是否正向执行
     */
    public void animateSwitch(boolean forward) {
    	if (isSwitching() && !isAnimating()) {
    		animator.start(forward, transition.getDuration());
    	}
    }
    
    /**
     * 是否正向切换
     * @return true表示正向, false表示反向切换
     */
    public boolean isForward() {
    	return forward;
    }

    /**
     * 判断指定位置是否有有效页面存在
     * @param pos 目标位置
     * @return true表示页面存在, false表示页面不存在
     */
    public boolean hasPageAt(int pos) {
    	boolean exists = false;
    	
        // True only for an in-range position whose adapter view is non-null and is not the current
        // foreground.
        if (pos >= 0 && pos < adapter.getCount()) {
            View v = adapter.getView(pos, null, this);
            if (v != null && v != foregroundView)
            	exists = true;
        }
        
        return exists;    
    }
    
    /**
     * 判断是否正在动画中
     * @return true表示正在执行动画, false表示没有执行动画
     */
    public boolean isAnimating() {
    	return animator.isRunning();
    }
    
    /**
     * 停止动画
     */
    public void stopAnimation() {
        // Only halts the animator; the switch stays open at its current progress, so animateSwitch
        // can resume from there.
        animator.stop();
    }
    
    /**
     * 设置切换进度
     */
    public void setSwitchProgress(float progress) {
    	// Progress is ignored outside a switch, since no incoming page exists then.
    	if (!switching)  {
    		return;
    	}

    	int width = getWidth();
    	int height = getHeight();
    	
    	// Going forward, the foreground gets progress and the incoming page progress-1; going
    	// backward, they get -progress and 1-progress. With SlideTransition, width 1000 and
    	// progress 0.25, forward moves the foreground to -262.5 and the incoming page to +787.5,
    	// and backward mirrors these to +262.5 and -787.5.
    	foregroundTransform = transition.createTransform(forward ? progress : -progress, width, height);
        incomingTransform = transition.createTransform(forward ? progress - 1 : 1 - progress, width, height);
    	// The first progress after prepareSwitch makes the incoming page visible.
    	if (incomingView.getVisibility() == View.GONE) {
    		incomingView.setVisibility(View.VISIBLE);
    	}
    	
    	foregroundView.postInvalidate();
    	incomingView.postInvalidate();
    	postInvalidate();
    	
    	// Stored last, after the transforms for this progress are in place.
    	switchProgress = progress;
    }    
}
