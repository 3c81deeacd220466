/*
 * Gives a switcher page gesture callbacks that it passes on to a child target. Each callback
 * fetches that target from getChildImageOperateEvent and forwards only when the target is non-null
 * and isImageReady() is true. Otherwise void callbacks do nothing and boolean ones return false.
 * The base lookup returns null, so nothing is forwarded until a subclass overrides it.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.util.AttributeSet;

import cn.elvetro.common.widget.GestureSwitchLayout;

abstract class BukaSubViewInSwitcherImpl extends BukaSubViewInSwitcher implements GestureSwitchLayout.ForegroundTarget {

    public BukaSubViewInSwitcherImpl(Context context) {
        super(context);
    }

    public BukaSubViewInSwitcherImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BukaSubViewInSwitcherImpl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onLongPress() {
        // The target is looked up again on every call rather than cached, so a subclass can hand
        // back a different one at any time.
        GestureSwitchLayout.ForegroundTarget imageOperate = getChildImageOperateEvent();
        if (imageOperate != null && isImageReady()) {
            imageOperate.onLongPress();
        }
    }

    @Override
    public boolean onFlingBy(float velocityX, float velocityY) {
        GestureSwitchLayout.ForegroundTarget imageOperate = getChildImageOperateEvent();
        // For example, onFlingBy(1200, 0) while the image is not ready returns false and the child
        // never sees the fling.
        if (imageOperate != null && isImageReady()) {
            return imageOperate.onFlingBy(velocityX, velocityY);
        } else {
            return false;
        }
    }

    @Override
    public boolean onScrollBy(float distanceX, float distanceY, float velocityX, float velocityY) {
        GestureSwitchLayout.ForegroundTarget imageOperate = getChildImageOperateEvent();
        if (imageOperate != null && isImageReady()) {
            return imageOperate.onScrollBy(distanceX, distanceY, velocityX, velocityY);
        } else {
            return false;
        }
    }

    @Override
    public boolean onDoubleTapAt(float tappedX, float tappedY) {
        GestureSwitchLayout.ForegroundTarget imageOperate = getChildImageOperateEvent();
        if (imageOperate != null && isImageReady()) {
            return imageOperate.onDoubleTapAt(tappedX, tappedY);
        } else {
            return false;
        }
    }

    @Override
    public boolean onDragStart(float pivotX, float pivotY) {
        GestureSwitchLayout.ForegroundTarget imageOperate = getChildImageOperateEvent();
        if (imageOperate != null && isImageReady()) {
            return imageOperate.onDragStart(pivotX, pivotY);
        } else {
            return false;
        }
    }

    @Override
    public boolean onDrag(float distanceX, float distanceY) {
        GestureSwitchLayout.ForegroundTarget imageOperate = getChildImageOperateEvent();
        if (imageOperate != null && isImageReady()) {
            return imageOperate.onDrag(distanceX, distanceY);
        } else {
            return false;
        }
    }

    @Override
    public void onDownAt(float x, float y) {
        GestureSwitchLayout.ForegroundTarget imageOperate = getChildImageOperateEvent();
        if (imageOperate != null && isImageReady()) {
            imageOperate.onDownAt(x, y);
        }
    }

    /**
     * Returns null here; subclasses return the target that should receive gestures once their
     * image is ready.
     */
    public GestureSwitchLayout.ForegroundTarget getChildImageOperateEvent() {
        return null;
    }
}
