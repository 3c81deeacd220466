/*
 * Draws a zoomable, pannable grid of seat bitmaps with a strip of row labels on the left, and
 * reports taps as row and column indexes. Seat states, images and labels come from a
 * SeatProviderBase, which calls onSeatChanged to trigger a redraw. Seat width and the paddings are
 * stored unzoomed, and the getters multiply them by zoom, while offsetX and offsetY shift the
 * drawing for panning. onTouchEvent sends one-finger moves to scrollBy, two-finger events to the
 * ScaleGestureDetector and short presses to handleTap, and all of them read the same zoom and
 * offsets that onDraw uses.
 */
package cn.elvetro.manga.md.widget.seatchoose;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import cn.elvetro.manga.md.widget.seatchoose.seat.SeatProviderBase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SeatChooseView extends View implements SeatProviderBase.SeatListener {
    private Paint rowPaint, textPaint;
    private Context context;
    private SeatProviderBase adapter;

    private float lastTouchX, lastTouchY;
    /**
     * Lower bound for maxZoom and the factor setAdapter uses to derive it.
     */
    private final float minScale = 2;
    private ScaleGestureDetector scaleDetector = null;
    private OnSeatClickListener itemClickListener;
    private boolean scaling;

    /**
     * Pan offsets in pixels; scrollBy and the scale listener keep them at or below 0, so the
     * content's left and top edges never move right of or below the view's.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private int seatWidth;
    private int labelX1, labelX2, textHeight;
    private int textSize;

    /**
     * Multiplier on every size getter, kept between 1 and maxZoom by the scale listener.
     */
    private float zoom = 1;
    private float maxZoom = minScale, proportion = 1;
    private int leftPadding, topPadding;
    private int labelWidth, minSeatWidth;
    private int baseSeatWidth;
    private int tapCount;

    /**
     * Scaled bitmaps keyed by seat status, rebuilt on each draw because the seat size changes with
     * zoom.
     */
    private Map<Integer, Bitmap> bitmapCache;
    private List<Integer> rowLabelY;
    /**
     * Set once the first sizing pass has run, so onDraw sizes seats only if setAdapter's posted
     * task has not yet done so.
     */
    private boolean seatSizeCalculated;

    public SeatChooseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        leftPadding = 30;
        topPadding = 30;
        labelWidth = 20;
        minSeatWidth = 10;
        baseSeatWidth = 18;
        bitmapCache = new HashMap<>();
        rowLabelY = new LinkedList<>();
        seatSizeCalculated = false;
        tapCount = 0;

        // The sizes above are in dp and become pixels here; for example, at density 2 leftPadding
        // becomes 60 and labelWidth 40.
        float density = getResources().getDisplayMetrics().density;
        leftPadding *= density;
        topPadding *= density;
        labelWidth *= density;
        baseSeatWidth *= density;
        minSeatWidth *= density;

        this.context = context;
        SeatScaleListener scaleListener = new SeatScaleListener();
        scaleDetector = new ScaleGestureDetector(context, scaleListener);

        rowPaint = new Paint();
        rowPaint.setColor(Color.argb(80, 0, 0, 0));
        rowPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);

        // With labelWidth 40 px the text size is 16, labelX1 is 20 - 4 = 16 and labelX2 is 20 - 8
        // = 12; the single-character x sits further right so it centres better in the strip.
        textSize = (int) (labelWidth / 2.5f);
        textPaint.setTextSize(textSize);
        labelX1 = labelWidth / 2 - textSize / 4;
        labelX2 = labelWidth / 2 - textSize / 2;

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Ascent is negative, so bottom minus ascent is the full glyph height; a fixed 6 px is
        // taken off, and onDraw adds half the result to each row's centre to get the baseline.
        textHeight = (int) (Math.ceil(fontMetrics.bottom - fontMetrics.ascent) - 6);
    }

    public class SeatScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        private float focusX = 0, focusY = 0;
        private float lastScale = 1;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            int oldWholeWidth = getWholeViewWidth();
            int oldWholeHeight = getWholeViewHeight();

            float scale = detector.getScaleFactor();
            // Because onScale returns false, the detector keeps measuring against the span at
            // gesture start, so getScaleFactor is cumulative; dividing by the previous value gives
            // the change since the last event.
            float deltaRate = scale / lastScale;
            lastScale = scale;
            float oldScale = zoom;
            zoom *= deltaRate;

            // Zooming below 1 clamps to 1, while a step past maxZoom is undone and the offsets and
            // redraw are skipped.
            if (zoom < 1) {
                zoom = 1;
            } else if (zoom > maxZoom) {
                zoom = oldScale;
            } else {

                float focusXRate = focusX / getMeasuredWidth();
                float focusYRate = focusY / getMeasuredHeight();

                float diffDeltaRate = deltaRate - 1;
                if (diffDeltaRate > 0) {
                    // Shifts content by its growth times the focus position so the pinched point
                    // stays roughly fixed. Example: 1000 px wide, deltaRate 1.1, focus at half
                    // width gives offsetX -= 1000 × 0.1 × 0.5 = 50.
                    offsetX -= (int) (oldWholeWidth * diffDeltaRate * focusXRate);
                    if (!canScrollHorizontally()) {
                        // If the right edge would come inside the view, the offset is pinned so
                        // the content ends exactly at the view's right edge.
                        offsetX = getMeasuredWidth() - getWholeViewWidth();
                    }
                    offsetY -= (int) (oldWholeHeight * diffDeltaRate * focusYRate);
                    if (!canScrollVertically()) {
                        offsetY = getMeasuredHeight() - getWholeViewHeight();
                    }
                } else {
                    // When zooming out the shift is positive, so the offset is also capped at 0 to
                    // keep the left and top edges from coming inside.
                    offsetX -= (int) (oldWholeWidth * diffDeltaRate * focusXRate);
                    if (offsetX > 0) {
                        offsetX = 0;
                    }
                    if (!canScrollHorizontally()) {
                        offsetX = getMeasuredWidth() - getWholeViewWidth();
                    }
                    offsetY -= (int) (oldWholeHeight * diffDeltaRate * focusYRate);
                    if (offsetY > 0) {
                        offsetY = 0;
                    }
                    if (!canScrollVertically()) {
                        offsetY = getMeasuredHeight() - getWholeViewHeight();
                    }
                }

                invalidate();
            }
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            // Resets the baseline so the first onScale of a new gesture measures from where this
            // one starts.
            lastScale = detector.getScaleFactor();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    }

    private void scrollBy(float dx, float dy) {
        int oldOffsetX = offsetX;
        int oldOffsetY = offsetY;

        offsetX += (int) dx;
        offsetY += (int) dy;

        int allX = getWholeViewWidth();
        int allY = getWholeViewHeight();

        // Content narrower than the view stays anchored at offset 0; wider content can only move
        // left, to a negative offset.
        if (allX < getMeasuredWidth()) {
            offsetX = 0;
        } else {
            if (offsetX > 0) {
                offsetX = 0;
            }
        }

        if (allY < getMeasuredHeight()) {
            offsetY = 0;
        } else {
            if (offsetY > 0) {
                offsetY = 0;
            }
        }

        // A move that would pull the right or bottom edge inside the view is rejected by restoring
        // the old offset. Example: view 1000, content 1500, offsetX -400, dx -200 gives 900 <
        // 1000, so offsetX returns to -400.
        if (allX >= getMeasuredWidth() && allX + offsetX < getMeasuredWidth()) {
            offsetX = oldOffsetX;
        }
        if (allY >= getMeasuredHeight() && allY + offsetY < getMeasuredHeight()) {
            offsetY = oldOffsetY;
        }

        invalidate();
    }

    private void handleTap(float x, float y) {
        // Converts the touch point to content coordinates, then removes the zoomed paddings; a
        // point left of or above the grid is ignored.
        x = x - offsetX;
        y = y - offsetY;
        float indentX = x - getLeftPadding();
        float indentY = y - getTopPadding();
        if (indentX < 0 || indentY < 0) {
            return;
        }

        // Example: seat height 40 after zoom and indentY 130 give row 3; indexes past the grid's
        // last row or column are dropped.
        int rowIndex = (int) (indentY / getSeatHeight());
        int columnIndex = (int) (indentX / getSeatWidth());
        if (rowIndex < getRow() && columnIndex < getColumn() && itemClickListener != null) {
            itemClickListener.onSeatClick(rowIndex, columnIndex);
        }
    }

    private boolean canScrollHorizontally() {
        int allX = getWholeViewWidth();
        // True while the content fits the view or its right edge is still at or beyond the view's
        // right edge; this private overload is separate from View's canScrollHorizontally(int).
        return allX < getMeasuredWidth() || allX + offsetX >= getMeasuredWidth();
    }

    private boolean canScrollVertically() {
        int allY = getWholeViewHeight();
        return allY < getMeasuredHeight() || allY + offsetY >= getMeasuredHeight();
    }

    /**
     * Columns come from the provider's getRowCount and rows from getColumnCount (see getRow); all
     * grid code in this view goes through these two getters.
     */
    private int getColumn() {
        return adapter.getRowCount();
    }

    private void getDefaultSeatWidth() {
        seatSizeCalculated = true;
        // Wider grids fit the seats to the view's width and centre them vertically; taller ones
        // fit the height and centre horizontally. Example: width 1080, leftPadding 60, 20 columns
        // gives (1080 - 120) / 20 = 48 px.
        if (getColumn() > getRow()) {
            seatWidth = (getMeasuredWidth() - leftPadding * 2) / getColumn();
            if (seatWidth < minSeatWidth) {
                seatWidth = minSeatWidth;
            }
            //vertically centers the seats
            if (getWholeViewHeight() < getMeasuredHeight()) {
                topPadding = (getMeasuredHeight() - getSeatWholeHeight()) / 2;
            }
        } else {
            // Seat height is width times proportion, so the height share per row is divided by
            // proportion to get the width; the result is never below minSeatWidth.
            seatWidth = (int) ((getMeasuredHeight() - topPadding * 2) / getRow() / proportion);
            if (seatWidth < minSeatWidth) {
                seatWidth = minSeatWidth;
            }

            //horizontally centers the seats
            if (getWholeViewWidth() < getMeasuredWidth()) {
                leftPadding = (getMeasuredWidth() - getSeatWholeWidth()) / 2;
            }
        }
    }

    private int getLeftPadding() {
        return (int) (leftPadding * zoom);
    }

    private int getRow() {
        return adapter.getColumnCount();
    }

    private float getSeatHeight() {
        // proportion is the height-to-width ratio of a seat, applied before zoom.
        return seatWidth * proportion * zoom;
    }

    private int getSeatWholeHeight() {
        return (int) (getSeatHeight() * getRow());
    }

    private int getSeatWholeWidth() {
        return (int) (getSeatWidth() * getColumn());
    }

    private float getSeatWidth() {
        return seatWidth * zoom;
    }

    private int getTopPadding() {
        return (int) (topPadding * zoom);
    }

    private int getWholeViewHeight() {
        return getTopPadding() * 2 + getSeatWholeHeight();
    }

    private int getWholeViewWidth() {
        return getLeftPadding() * 2 + getSeatWholeWidth();
    }

    @Override
    public void onSeatChanged() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Both collections hold data for this frame only; labels are rebuilt from the seat
        // positions each draw.
        bitmapCache.clear();
        rowLabelY.clear();
        if (adapter != null) {
            if (!seatSizeCalculated) {
                getDefaultSeatWidth();
            }

            int seatWidth = (int) getSeatWidth();
            int seatHeight = (int) getSeatHeight();

            for (int i = 0; i < getRow(); i++) {
                for (int j = 0; j < getColumn(); j++) {
                    int type = adapter.getSeatStatus(i, j);
                    int x = j * seatWidth + (offsetX + getLeftPadding());
                    int y = i * seatHeight + (offsetY + getTopPadding());

                    if (j == 0) {
                        // The row's label y is recorded before any skip below, so each row with at
                        // least one column gets a label even when its seats have no image.
                        rowLabelY.add(y + seatHeight / 2);
                    }

                    Bitmap bitmap;
                    if (bitmapCache.containsKey(type)) {
                        bitmap = bitmapCache.get(type);
                    } else {
                        bitmap = adapter.getSeatImage(type);
                        if (bitmap == null) {
                            // A status without an image leaves that seat blank.
                            continue;
                        }

                        // Each status is scaled once per frame to the current zoomed seat size and
                        // reused for every seat sharing it.
                        bitmap = Bitmap.createScaledBitmap(bitmap, seatWidth, seatHeight, true);
                        bitmapCache.put(type, bitmap);
                    }
                    canvas.drawBitmap(bitmap, x, y, null);
                }
            }

            // The label strip is drawn after the seats, so it covers any seats panned under the
            // left edge.
            canvas.drawRect(0, 0, labelWidth, getMeasuredHeight(), rowPaint);
            int index = 0;
            for (Integer value : rowLabelY) {
                String key = adapter.getRowLabel(index);
                float y = value + textHeight / 2;
                if (key != null) {
                    if (key.length() == 1)
                        canvas.drawText(key, labelX1, y, textPaint);
                    else
                        canvas.drawText(key, labelX2, y, textPaint);
                }
                index++;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        if (adapter != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    tapCount = 0;
                    break;
                case MotionEvent.ACTION_UP:
                    // A press counts as a tap only if at most 5 move events arrived since the down
                    // event; longer drags pan instead.
                    if (tapCount <= 5) {
                        handleTap(event.getX(), event.getY());
                    }
                    tapCount = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    tapCount++;
                    break;
                default:
            }

            int count = event.getPointerCount();
            if (count == 1) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                        // Cleared only on a new first finger, so after a pinch one-finger moves do
                        // not pan until the next touch starts.
                        scaling = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!scaling) {
                            float x = event.getX();
                            float y = event.getY();
                            scrollBy(x - lastTouchX, y - lastTouchY);
                            lastTouchX = x;
                            lastTouchY = y;
                        }
                        break;
                }
            } else if (count == 2) {
                scaling = true;
                // Two-finger events go only to the scale detector, whose result is returned
                // instead of the usual true.
                return scaleDetector.onTouchEvent(event);
            }
        }

        // Returns true so the view keeps receiving the rest of the gesture.
        return true;
    }

    public void setAdapter(SeatProviderBase adapter) {
        this.adapter = adapter;
        this.adapter.setListener(this);
        // Posted so the sizing runs after layout, when getMeasuredWidth and getMeasuredHeight are
        // known.
        post(new Runnable() {
            @Override
            public void run() {
                getDefaultSeatWidth();
                // Lets seats grow to twice baseSeatWidth, but never allows less than minScale.
                // Example: baseSeatWidth 36 px and seatWidth 12 give 6; seatWidth 48 gives 1.5,
                // raised to 2.
                maxZoom = baseSeatWidth * minScale / seatWidth;
                maxZoom = Math.max(maxZoom, minScale);
                invalidate();
            }
        });
    }

    public interface OnSeatClickListener {
        public void onSeatClick(int row, int column);
    }

    public void setItemClickListener(OnSeatClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


    /**
     * Seat height reads this on every draw, while seat width uses it only during the first sizing
     * pass.
     */
    public void setProportion(float proportion) {
        this.proportion = proportion;
    }
}
