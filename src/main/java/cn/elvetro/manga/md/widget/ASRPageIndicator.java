/*
 * Draws a row or column of circles for the pages of a bound RecyclerView: each page gets an
 * outlined circle, and the current page gets a filled one. setRecyclerView binds the list and
 * registers a scroll listener. When scrolling comes to rest, that listener asks the
 * CurrentItemProvider given through setCallback for the current item and redraws. In loop mode the
 * circle count comes from setRealItemCount and the position is reduced modulo that count, so the
 * real count must be set before the first draw. Otherwise the adapter's item count is used.
 * Colors, radius, stroke, orientation, centering and loop come from styled attributes, with
 * resource defaults.
 */
package cn.elvetro.manga.md.widget;

import static android.widget.LinearLayout.HORIZONTAL;
import static android.widget.LinearLayout.VERTICAL;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import cn.elvetro.wbk.ui.R;

public class ASRPageIndicator extends View {

    /**
     * Number of distinct pages in loop mode. It is a divisor in getRealCurrentPage, so it must be
     * nonzero whenever loop is on and the view draws.
     */
    private int realItemCount;
    /**
     * Raw adapter position; in loop mode it can be far larger than realItemCount.
     */
    private int currentPage;
    private float radius;
    private boolean centered;
    private int orientation;
    private float strokeWidth;
    private RecyclerView recyclerView;
    private boolean loop;

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Created once and reused, so setRecyclerView can remove it from the previous list before
     * adding it to the new one.
     */
    private RecyclerView.OnScrollListener scrollListener = new PageScrollListener();
    private CurrentItemProvider callback;

    public ASRPageIndicator(Context context) {
        this(context, null);
    }

    public ASRPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
    }

    public ASRPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In the layout editor the constructor stops here, leaving the paints at their defaults
        // and radius at 0.
        if (isInEditMode()) return;

        //Load defaults from resources
        final Resources res = getResources();
        final int defaultPageColor = res.getColor(R.color.default_circle_indicator_page_color);
        final int defaultFillColor = res.getColor(R.color.default_circle_indicator_fill_color);
        final int defaultOrientation =
                res.getInteger(R.integer.default_circle_indicator_orientation);
        final int defaultStrokeColor = res.getColor(R.color.default_circle_indicator_stroke_color);
        final float defaultStrokeWidth =
                res.getDimension(R.dimen.default_circle_indicator_stroke_width);
        final float defaultRadius = res.getDimension(R.dimen.default_circle_indicator_radius);
        final boolean defaultCentered = res.getBoolean(R.bool.default_circle_indicator_centered);
        final boolean defaultLoop = res.getBoolean(R.bool.default_circle_indicator_loop);

        //Retrieve styles attributes
        TypedArray a = context.obtainStyledAttributes(attrs, cn.elvetro.manga.ui.R.styleable.CirclePageIndicator,
                defStyle, 0);

        // The numeric indexes address entries of the CirclePageIndicator styleable. Each must
        // match the position of the attribute it is assigned to, or the wrong value is read.
        centered = a.getBoolean(2, defaultCentered);
        orientation = a.getInt(0, defaultOrientation);
        strokeWidth = a.getDimension(9, defaultStrokeWidth);

        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(a.getColor(5, defaultPageColor));

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(a.getColor(8, defaultStrokeColor));
        strokePaint.setStrokeWidth(strokeWidth);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(a.getColor(3, defaultFillColor));

        radius = a.getDimension(6, defaultRadius);
        loop = a.getBoolean(4, defaultLoop);

        // A background is applied only when the attribute supplies one.
        Drawable background = a.getDrawable(1);
        if (background != null) {
            setBackgroundDrawable(background);
        }

        // The TypedArray is returned to the pool here, so all reads must come before this line.
        a.recycle();
    }

    /**
     * Measures along the dot axis. Each circle takes 2*radius, each gap between circles takes one
     * radius, and padding plus one stroke width are added. For example, 5 pages with radius 4,
     * stroke 1 and no padding give 40 + 16 + 1 = 57. Before a list is bound, the spec size is used
     * whatever the mode.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY || recyclerView == null) {
            //We were told how big to be
            result = specSize;
        } else {
            //Calculate the width according the views count
            final int count = getPageCount();
            result = (int) (getPaddingLeft() + getPaddingRight()
                    + (count * 2 * radius) + (count - 1) * radius + strokeWidth);
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    /**
     * Measures across the dot axis as one diameter plus padding and stroke. For example, radius 4
     * and stroke 1 give 9.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            //We were told how big to be
            result = specSize;
        } else {
            //Measure the height
            result = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + strokeWidth);
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * scrollToPosition jumps without animation and does not change currentPage; setCurrentItem
     * does that.
     */
    private void setRecyclerViewCurrentItem(int page) {
        recyclerView.scrollToPosition(page);
    }

    public int getFillColor() {
        return fillPaint.getColor();
    }

    public int getOrientation() {
        return orientation;
    }

    public int getPageColor() {
        return pagePaint.getColor();
    }

    /**
     * In loop mode this returns realItemCount; otherwise it needs a bound list with an adapter.
     */
    public int getPageCount() {
        if (loop) {
            return realItemCount;
        }
        return recyclerView.getAdapter().getItemCount();
    }

    public float getRadius() {
        return radius;
    }

    /**
     * For example, with loop on, realItemCount 4 and currentPage 10, this returns 2. With
     * realItemCount 0 the modulo throws ArithmeticException.
     */
    public int getRealCurrentPage() {
        if (loop) {
            return currentPage % realItemCount;
        }
        return currentPage;
    }

    public int getStrokeColor() {
        return strokePaint.getColor();
    }

    public float getStrokeWidth() {
        return strokePaint.getStrokeWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (recyclerView == null) return;
        final int count = getPageCount();
        if (count == 0) return;

        // If the adapter now has fewer items than the current position, this jumps to the last
        // page and skips drawing. setCurrentItem invalidates, so the next pass draws the corrected
        // state. In loop mode the modulo already keeps the value below count.
        int currentItem = getRealCurrentPage();
        if (currentItem >= count) {
            setCurrentItem(count - 1);
            return;
        }

        final boolean isHorizontal = orientation == HORIZONTAL;

        int width = getWidth();
        int height = getHeight();

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // Circle centers sit 3*radius apart, one diameter plus a one-radius gap, matching
        // measureWidth.
        float spaceDimen = 3 * radius;
        float halfStrokeWidth = strokeWidth / 2f;
        float paddingOffset;
        float yPos;
        float xPos;
        if (isHorizontal) {
            paddingOffset = paddingTop;
            // The first center is inset by radius plus half the stroke, so the outer edge of the
            // stroke ring stays inside the padding.
            yPos = paddingOffset + radius + halfStrokeWidth;
            xPos = paddingLeft + radius + halfStrokeWidth;
            if (centered) {
                // Shifts the start by half the content width minus half of count*spaceDimen. For
                // example, content width 100 with 5 circles of radius 4 gives spaceDimen 12 and a
                // shift of 50 - 30 = 20.
                xPos += ((width - paddingLeft - paddingRight) / 2.0f) - ((count * spaceDimen) / 2.0f);
            }
        } else {
            // Vertical mode mirrors the horizontal case, stacking circles downward from the top
            // padding.
            paddingOffset = paddingLeft;
            xPos = paddingOffset + radius + halfStrokeWidth;
            yPos = paddingTop + radius + halfStrokeWidth;
            if (centered) {
                yPos += ((height - paddingTop - paddingBottom) / 2.0f) - ((count * spaceDimen) / 2.0f);
            }
        }

        //Draw stroked circles
        float strokeOuterRadius = radius;
        // With a positive stroke, the page fill shrinks by half the stroke width so it meets the
        // inner edge of the ring.
        if(strokePaint.getStrokeWidth() > 0) {
            strokeOuterRadius -= strokePaint.getStrokeWidth() / 2f;
        }

        for (int iLoop = 0; iLoop < count; iLoop++) {
            float dX;
            float dY;
            float dP = iLoop * spaceDimen;

            if (isHorizontal) {
                dX = xPos + dP;
                dY = yPos;
            } else {
                dX = xPos;
                dY = yPos + dP;
            }

            // A fully transparent page color skips the fill call.
            if (pagePaint.getAlpha() > 0) {
                canvas.drawCircle(dX, dY, strokeOuterRadius, pagePaint);
            }

            // The radii differ only when the stroke width is positive, so a ring is drawn only
            // then.
            if (strokeOuterRadius != radius) {
                canvas.drawCircle(dX, dY, radius, strokePaint);
            }
        }

        //Draw the filled circle according to the current scroll
        float cx = getRealCurrentPage() * spaceDimen;
        if (isHorizontal) {
            canvas.drawCircle(xPos + cx, yPos, radius, fillPaint);
        } else {
            canvas.drawCircle(xPos, yPos + cx, radius, fillPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In vertical orientation the axes swap: the along-axis measure sets the height and the
        // across-axis measure sets the width.
        if (orientation == HORIZONTAL) {
            setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        } else {
            setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast expects state produced by onSaveInstanceState. Only currentPage is restored;
        // the list is not scrolled here.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        currentPage = savedState.currentPage;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.currentPage = currentPage;
        return savedState;
    }

    public void setCallback(CurrentItemProvider callback) {
        this.callback = callback;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
        invalidate();
    }

    /**
     * Throws before a list is bound. The position is a raw adapter position: the list moves first,
     * then the indicator records the position and redraws.
     */
    public void setCurrentItem(int position) {
        if (recyclerView == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        setRecyclerViewCurrentItem(position);
        currentPage = position;
        invalidate();
    }

    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    /**
     * Only HORIZONTAL and VERTICAL are accepted. A change triggers a new layout, because width and
     * height swap roles.
     */
    public void setOrientation(int orientation) {
        switch (orientation) {
            case HORIZONTAL:
            case VERTICAL:
                this.orientation = orientation;
                requestLayout();
                break;

            default:
                throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");
        }
    }

    public void setPageColor(int pageColor) {
        pagePaint.setColor(pageColor);
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    /**
     * Does not redraw; the new count shows on the next draw.
     */
    public void setRealItemCount(int count) {
        realItemCount = count;
    }

    /**
     * Binding the same list again does nothing. The adapter check runs after the listener is
     * removed from the old list.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != recyclerView) {
            if (this.recyclerView != null && scrollListener != null) {
                this.recyclerView.removeOnScrollListener(scrollListener);
            }
            if (recyclerView.getAdapter() == null) {
                throw new IllegalStateException("ViewPager does not have adapter instance.");
            }

            this.recyclerView = recyclerView;
            this.recyclerView.addOnScrollListener(scrollListener);
            invalidate();
        }
    }

    public void setStrokeColor(int strokeColor) {
        strokePaint.setColor(strokeColor);
        invalidate();
    }

    /**
     * This changes only the paint. The strokeWidth field, which measuring and positioning use,
     * keeps its value from the attributes.
     */
    public void setStrokeWidth(float strokeWidth) {
        strokePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    /**
     * Stores currentPage after the superclass state; the Parcel constructor reads it back in the
     * same order it is written.
     */
    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        int currentPage;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            currentPage = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentPage);
        }
    }

    /**
     * Supplies the current adapter position each time scrolling settles.
     */
    public interface CurrentItemProvider {
        int getCurrentItem();
    }

    private class PageScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // 0: scroll idle
            if (newState == 0
                    && callback != null) {
                currentPage = callback.getCurrentItem();
                invalidate();
            }
        }
    }

}
