/*
 * A horizontal RecyclerView that reports touch state on the event bus and tells the view system
 * whether it still handles the gesture. onInterceptTouchEvent posts the flag for down, up and
 * cancel. onTouchEvent always lets RecyclerView scroll first, then returns handleTouch, which
 * records whether a drag past a small vertical slop was mostly vertical.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.elvetro.manga.md.model.order.Flag;
import cn.elvetro.manga.util.DisplayUtil;
import org.greenrobot.eventbus.EventBus;

/**
 * A horizontal RecyclerView that passes new Flag(true) to EventBus.getDefault().post on touch down, and
 * Flag(false) when the gesture ends or turns vertical.
 */
public class MyHorizontalRecyclerView extends RecyclerView {
    private float downX;
    private float downY;
    private int touchSlop;
    private boolean intercepted = false;
    private boolean handleTouch = true;

    public MyHorizontalRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The slop is 5 dp, converted to pixels once for this context.
        touchSlop = DisplayUtil.dipToPx(5.0F, context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            EventBus.getDefault().post(new Flag(true));
        } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            EventBus.getDefault().post(new Flag(false));
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // super runs first on every event, so RecyclerView's own scrolling is never held back by
        // the return value below.
        super.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                intercepted = false;
                handleTouch = true;
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = ev.getX();
                float moveY = ev.getY();
                float diffY = Math.abs(moveY - downY);
                float diffX = Math.abs(moveX - downX);
                // Once vertical movement exceeds the slop, the drag is judged again on each move.
                // For example, dx 20 and dy 12 leave handleTouch false, while dx 6 and dy 12 set
                // it true and post Flag(false).
                if (!intercepted && diffY > touchSlop) {
                    handleTouch = false;
                    if (isVerticalDrag(diffX, diffY)) {
                        handleTouch = true;
                        EventBus.getDefault().post(new Flag(false));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                EventBus.getDefault().post(new Flag(false));
                break;
        }
        // Down, up and cancel always return true here. A move returns false only after a drag past
        // the slop that is not mostly vertical.
        return handleTouch;
    }

    private boolean isVerticalDrag(float diffX, float diffY) {
        return diffY > diffX;
    }
}
