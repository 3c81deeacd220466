// Stand-in for PhotoDraweeView (me.relex, not served by any registry): a SimpleDraweeView that the
// user can zoom (pinch, double tap) and pan. As in the library, the zoom is a matrix applied to the
// canvas before the drawee draws; pans stay inside the image, and the parent (a ViewPager) may take
// a horizontal swipe once the image edge is reached.
package me.relex.photodraweeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import com.facebook.drawee.view.SimpleDraweeView;

public class PhotoDraweeView extends SimpleDraweeView {
    private static final int EDGE_NONE = 0;
    private static final int EDGE_LEFT = 1;
    private static final int EDGE_RIGHT = 2;
    private static final int EDGE_BOTH = 3;

    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private final RectF displayRect = new RectF();
    private float minScale = 1.0f;
    private float midScale = 1.75f;
    private float maxScale = 3.0f;
    private int imageWidth = -1;
    private int imageHeight = -1;
    private int scrollEdge = EDGE_BOTH;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoDraweeView(Context context) {
        super(context);
        init(context);
    }

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float scale = getScale();
                if ((scale < maxScale || factor < 1.0f) && (scale > minScale || factor > 1.0f)) {
                    factor = Math.max(minScale / scale, Math.min(maxScale / scale, factor));
                    matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    checkAndInvalidate();
                }
                return true;
            }
        });
        // Only scrolls and double taps are handled here, so a fling stops the pan where the finger
        // lifts. The library instead keeps the image gliding after a fling.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                matrix.postTranslate(-distanceX, -distanceY);
                checkAndInvalidate();
                ViewParent parent = getParent();
                if (parent != null && (scrollEdge == EDGE_BOTH || (scrollEdge == EDGE_LEFT && distanceX <= -1f)
                        || (scrollEdge == EDGE_RIGHT && distanceX >= 1f))) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The new scale is applied in one step here, whereas the library animates the zoom
                // towards it.
                float scale = getScale();
                if (scale < midScale) {
                    setScale(midScale, e.getX(), e.getY());
                } else if (scale < maxScale) {
                    setScale(maxScale, e.getX(), e.getY());
                } else {
                    setScale(minScale, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        boolean handled = scaleDetector.onTouchEvent(event);
        handled |= gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event) || handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.concat(matrix);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    public float getScale() {
        matrix.getValues(values);
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X]
                + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    public float getMinimumScale() {
        return minScale;
    }

    /**
     * Any value is accepted here. The library instead throws IllegalArgumentException unless the
     * levels stay in the order minimum < medium < maximum.
     */
    public void setMaximumScale(float maximumScale) {
        maxScale = maximumScale;
    }

    private void setScale(float scale, float focusX, float focusY) {
        float factor = scale / getScale();
        matrix.postScale(factor, factor, focusX, focusY);
        checkAndInvalidate();
    }

    /** Sets the size of the loaded image and shows it whole again. */
    public void update(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        matrix.reset();
        checkAndInvalidate();
    }

    /** update, under the shortened name some callers use. */
    public void a(int width, int height) {
        update(width, height);
    }

    /** Keeps the zoomed image over the view: centred when smaller than it, else with no gap at an edge. */
    private void checkAndInvalidate() {
        if (imageWidth != -1 || imageHeight != -1) {
            displayRect.set(0, 0, imageWidth, imageHeight);
            getHierarchy().getActualImageBounds(displayRect);
            matrix.mapRect(displayRect);
            float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            float dx = 0;
            float dy = 0;
            if (displayRect.height() <= viewHeight) {
                dy = (viewHeight - displayRect.height()) / 2 - displayRect.top;
            } else if (displayRect.top > 0) {
                dy = -displayRect.top;
            } else if (displayRect.bottom < viewHeight) {
                dy = viewHeight - displayRect.bottom;
            }
            if (displayRect.width() <= viewWidth) {
                dx = (viewWidth - displayRect.width()) / 2 - displayRect.left;
                scrollEdge = EDGE_BOTH;
            } else if (displayRect.left >= 0) {
                dx = -displayRect.left;
                scrollEdge = EDGE_LEFT;
            } else if (displayRect.right <= viewWidth) {
                dx = viewWidth - displayRect.right;
                scrollEdge = EDGE_RIGHT;
            } else {
                scrollEdge = EDGE_NONE;
            }
            matrix.postTranslate(dx, dy);
        }
        invalidate();
    }
}
