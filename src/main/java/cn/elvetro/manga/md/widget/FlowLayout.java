package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next one does not fit.
 * Children's margins are honoured; optionally the first child of each line drops its left margin
 * and the first line drops its top margins.
 */
public class FlowLayout extends ViewGroup {
    private boolean firstNoLeftPadding;
    private boolean firstLineNoTopPadding;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsFirstNoLeftPadding(boolean value) {
        firstNoLeftPadding = value;
        requestLayout();
    }

    public void setIsFirstLineNoTopPadding(boolean value) {
        firstLineNoTopPadding = value;
        requestLayout();
    }

    /** Places (or with place false, only measures) the children; returns the height used. */
    private int layoutChildren(int width, boolean place) {
        int maxRight = width - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        boolean firstLine = true;
        boolean lineStart = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int left = lineStart && firstNoLeftPadding ? 0 : lp.leftMargin;
            if (!lineStart && x + left + w + lp.rightMargin > maxRight) {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
                firstLine = false;
                lineStart = true;
                left = firstNoLeftPadding ? 0 : lp.leftMargin;
            }
            int top = firstLine && firstLineNoTopPadding ? 0 : lp.topMargin;
            if (place) {
                child.layout(x + left, y + top, x + left + w, y + top + h);
            }
            x += left + w + lp.rightMargin;
            lineHeight = Math.max(lineHeight, top + h + lp.bottomMargin);
            lineStart = false;
        }
        return y + lineHeight + getPaddingBottom();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        measureChildrenWithMargins(widthMeasureSpec, heightMeasureSpec);
        int height = layoutChildren(width, false);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    private void measureChildrenWithMargins(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren(r - l, true);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }
}
