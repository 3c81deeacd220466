/*
 * Routes the touches of a page-switching layout to two detectors and to the foreground page.
 * onInterceptTouchEvent watches each event and starts intercepting once horizontal movement passes
 * the touch slop. It also feeds the event to the PanDetector and GestureDetector, while
 * onTouchEvent feeds events that reach the layout itself, skipping one already fed, matched by
 * timestamp. The listeners first offer each gesture to a foreground view that implements
 * ForegroundTarget; the overridable onTouchDown, onScrollGesture, onFlingGesture and onSingleTap
 * hooks get it only when that view declines. The tapHandled flag, shared by interception, touch
 * handling and the tap callback, keeps onSingleTap from firing for taps that went to a child.
 */
package cn.elvetro.common.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 支持手势的页面切换视图
 */
public class GestureSwitchLayout extends SwitchLayout {
    // 手势检测器
    private GestureDetector gestureDetector = null;
    
    // 拖拽检测器
    private PanDetector panDetector = null;
    
    // 上次拖动坐标
    private float lastX;
    
    // 触发拖拽的上次触摸和本次触摸之间的最低距离
    private int touchSlop;
    
    // 是否拖动中
    private boolean dragging;
    
    // 点击已经被处理标志
    private boolean tapHandled;    
    
    // 最后事件时间
    private long lastEventTime;
    
    /**
     * 创建切换视图
     * @param context 创建者的上下文
     */
    public GestureSwitchLayout(Context context) {
        super(context);
        
        // The detectors created here are used by both touch methods without a null check, so this
        // step must finish before any touch arrives.
        setup(context);
    }
    
    /**
     * 初始化设置
     * @param context 创建者的上下文环境
     */
    private void setup(Context context) {
        // 创建手势检测器
        if (gestureDetector == null) {
            // The null checks leave an existing detector in place if setup runs again.
            gestureDetector = new GestureDetector(context, new GestureListener());
        }
        
        // 创建拖拽检测工具
        if (panDetector == null) {
            panDetector = PanDetector.create(context, new ForegroundPanListener());
        }
        
        // Slide is the default effect; setTransition can replace it later, and its duration is
        // what the switch animation uses.
        setTransition(new SlideTransition());
        
        // This is a device-scaled distance in pixels; horizontal movement beyond it from the last
        // recorded x turns a touch into a drag.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();        
    }
    
    /**
     * A foreground page can implement this contract to get gestures before the layout. Each
     * boolean method returns true to claim the gesture, which then skips the layout's own hook for
     * it.
     */
    public static interface ForegroundTarget {
      public void onDownAt(float touchX, float touchY);
      public boolean onFlingBy(float velocityX,  float velocityY);
      public boolean onScrollBy(float distanceX, float distanceY, float dx, float dy);
      public boolean onDoubleTapAt(float touchX, float touchY);
      public boolean onDragStart(float touchX, float touchY);
      public boolean onDrag(float touchX, float touchY);
      public void onLongPress();
    }
    
    /**
     * 手势监听器
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            View v = getForegroundView();
            // Double taps go only to a ForegroundTarget foreground; the layout has no hook of its
            // own for them, so otherwise false is returned.
            if (v != null && v instanceof ForegroundTarget) {
                return ((ForegroundTarget)v).onDoubleTapAt(e.getX(), e.getY());
            }
                        
            return false;
        }
        
        /**
         * 处理按下事件
         * @param e 移动事件
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // 停止动画
            stopAnimation();
            
            // The animator is stopped first, which leaves a running switch at its current
            // progress, so a new touch can catch a page mid-animation. The target is told about
            // the down but cannot consume it; the return value comes only from onTouchDown.
            View v = getForegroundView();
            if (v != null && v instanceof ForegroundTarget) {
                ((ForegroundTarget)v).onDownAt(e.getX(), e.getY());
            }
            
            return GestureSwitchLayout.this.onTouchDown(e);        
        }

        /**
         * 处理滑行
         * @param e1 起始事件
         * @param e2 结束事件
         * @param velocityX 初速度X方向
         * @param velocityY 初速度Y方向
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            boolean handled = false;

            // While a switch is in progress the foreground page is skipped, so flings during a
            // switch go straight to onFlingGesture.
            if (!isSwitching()) {
                View v = GestureSwitchLayout.this.getForegroundView();
                if (v != null && v instanceof ForegroundTarget) {
                    handled = ((ForegroundTarget)v).onFlingBy(velocityX, velocityY);
                    if (handled)
                        return handled;
                }                
            }
            
            return GestureSwitchLayout.this.onFlingGesture(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            boolean handled = false;
            
            if (!isSwitching()) {
                View v = GestureSwitchLayout.this.getForegroundView();
                if (v != null && v instanceof ForegroundTarget) {
                    // Passes both the incremental distance reported by GestureDetector and the
                    // total displacement from the down event, e2 minus e1; a finger moving from
                    // x=100 to x=160 gives dx=60.
                    handled = ((ForegroundTarget)v).onScrollBy(distanceX, distanceY, e2.getX() - e1.getX(), e2.getY() - e1.getY());
                    if (handled)
                        return handled;
                }
            }
            
            return onScrollGesture(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // tapHandled is true when the tap passed through interception without a drag, meaning
            // a child received it, so the short-circuit skips onSingleTap. Because onTouchEvent
            // clears the flag, taps that reached the layout itself do call onSingleTap.
            return tapHandled || onSingleTap(e);
        }
    }

    /**
     * 处理按下事件
     * @param event
     * @return true表示已经处理, false表示需要进一步处理
     */
    public boolean onTouchDown(MotionEvent event) {
        // This hook and the three below return false by default; subclasses override them to act
        // on gestures the foreground page declined.
        return false;
    }
    
    /**
     * 处理拖动事件
     * @param e1 起始拖动事件
     * @param e2 结束拖动事件
     * @param distanceX X方向的滚动距离
     * @param distanceY Y方向的滚动距离
     * @return true表示已经处理, false表示需要进一步处理
     */
    public boolean onScrollGesture(MotionEvent e1, MotionEvent e2,
            float distanceX, float distanceY) {
        return false;
    }

    /**
     * 处理滑行事件
     * @param e1 起始滑行事件
     * @param e2 结束滑行事件
     * @param velocityX 初始速度X方向
     * @param velocityY 初始速度Y方向
     * @return true表示已经处理, false表示需要进一步处理
     */
    public boolean onFlingGesture(MotionEvent e1, MotionEvent e2,
            float velocityX, float velocityY) {
        return false;
    }

    /**
     * 处理点击事件
     * @param e 点击事件
     * @return true表示已经处理, false表示需要进一步处理
     */
    protected boolean onSingleTap(MotionEvent e) {
        return false;
    }

    /**
     * 前景拖动监听器
     */
    private class ForegroundPanListener implements PanDetector.PanListener {
        /**
         * 处理拖拽开始事件
         * @param x 拖拽在X轴上的坐标
         * @param y 拖拽在Y轴上的坐标
         * @return true表示已经处理, false表示需要进一步处理
         */
        @Override
        public boolean onScaleBegin(float x, float y) {
            // A drag start is offered to the foreground only while no switch is in progress.
            if (!isSwitching()) {
                View v = getForegroundView();
                if (v != null && v instanceof ForegroundTarget) {
                    return ((ForegroundTarget)v).onDragStart(x, y);
                }
            }
            
            return false;
        }
        
        /**
         * 处理拖拽事件
         * @param x 拖拽在X轴上的坐标
         * @param y 拖拽在Y轴上的坐标
         * @return true表示已经处理, false表示需要进一步处理
         */
        @Override
        public boolean onScale(float x, float y) {
            // Unlike onScaleBegin, this is forwarded even while a switch is pending.
            View v = getForegroundView();
            if (v != null && v instanceof ForegroundTarget) {
                return ((ForegroundTarget)v).onDrag(x, y);
            }                    
            
            return false;
        }

        /**
         * 处理拖拽结束
         */
        @Override
        public void onScaleEnd() {
            // The end of a pan is reported to the target as onLongPress.
            View v = getForegroundView();
            if (v != null && v instanceof ForegroundTarget) {
                ((ForegroundTarget)v).onLongPress();
            }
        }
    }

    /**
     * 看看是否需要拦截触摸消息
     * @param event 消息事件
     * @return true表示拦截, false表示不拦截
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Starts as true so that both early returns below intercept.
        boolean intercept = true;
        
        // Once dragging, a move returns at once without feeding the detectors or updating
        // lastEventTime, so onTouchEvent will not skip it.
        if (event.getAction() == MotionEvent.ACTION_MOVE && dragging) {
            tapHandled = false;
            return intercept;
        }

        // 避免成为事件处理的目标
        if (super.onInterceptTouchEvent(event)) {
            // When the superclass intercepts, the event is not fed to the detectors here, and
            // tapHandled is cleared so a later tap can reach onSingleTap.
            tapHandled = false;
            return intercept;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                // 没有被拖动过, 看看是不是可能触发为拖动
                float x = event.getX();
                float y = event.getY();
                // Only horizontal movement counts. With touchSlop 16 and a down at x=100, a move
                // to x=117 starts dragging while x=116 does not; vertical movement never does.
                if (Math.abs(x - lastX) > touchSlop) {
                    // 如果拖动位移已经符合拖动条件, 则开始拖动
                    dragging = true;
                    // lastX changes only here and on down, so the slop is measured from the down
                    // position until a drag begins.
                    lastX = x;
                    
                    // 阻止父页面拦截子页面事件
                    if (getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                // 记录坐标
                dragging = false;
                // A new touch sequence clears any drag state left from the previous one.
                lastX = event.getX();
                break;
            }
            
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                dragging = false;
                break;
        }

        // 手势事件单独处理
        panDetector.onTouchEvent(event);
        // Both detectors see every event that gets this far, down and up included, so their
        // gesture tracking stays complete even when a child ends up handling the touch.
        gestureDetector.onTouchEvent(event);
        
        // Remembered so onTouchEvent can tell when it receives the same event again and skip
        // feeding it twice.
        lastEventTime = event.getEventTime();

        intercept = dragging;
        // Until a drag starts, taps count as handled by a child; onSingleTapConfirmed reads this.
        tapHandled = !dragging;
        return intercept;
    }
    
    /**
     * 处理消息队列中的事件
     * @param event 事件
     * @return true表示已经处理, false表示需要进一步处理
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 发送手势事件
        if (lastEventTime != event.getEventTime()) {
            // An event with the same time as the last intercepted one was already fed in
            // onInterceptTouchEvent.
            panDetector.onTouchEvent(event);        
            gestureDetector.onTouchEvent(event);
        }
        
        // 消费消息
        tapHandled = false;
        // Returning true keeps the rest of the gesture coming to this layout, and clearing
        // tapHandled above lets a tap on the layout itself reach onSingleTap.
        return true;
    }
}
