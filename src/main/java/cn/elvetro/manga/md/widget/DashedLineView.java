/*
 * Draws a horizontal row of filled rectangular dashes across the view's width, each spanning the
 * full view height. Defaults for dash width, spacing and color come from resources in init(), the
 * three-argument constructor then overrides them from XML attributes, and the setters change them
 * later and trigger a redraw through invalidate().
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.elvetro.manga.ui.R;

public class DashedLineView extends View {
	private int defaultDashWidth;
	private int defaultDashSpace;
	private int defaultDashColor;
	private int dashWidth;
	private int dashSpace;
	private int dashColor;
	/**
	 * Shared paint whose color must track dashColor; only the constructors and setDashColor update
	 * it.
	 */
	private Paint paint;

	public DashedLineView(Context context) {
		super(context);
		init();
	}

	public DashedLineView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Calls init() first so the defaults exist as fallbacks for the attribute lookups; the paint
	 * color is set again afterwards because init() applied the default color.
	 */
	public DashedLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.DashedLineView, defStyle, 0);
		// Attributes are read by styleable index: index 2 feeds the dash width, 1 the spacing and
		// 0 the color.
		dashWidth = (int) typedArray.getDimension(2, defaultDashWidth);
		dashSpace = (int) typedArray.getDimension(1, defaultDashSpace);
		dashColor = typedArray.getColor(0, defaultDashColor);
		typedArray.recycle();
		paint.setColor(dashColor);
	}

	private void init() {
		dashWidth = defaultDashWidth = (int) getResources().getDimension(
				cn.elvetro.wbk.ui.R.dimen.dashed_line_default_dash_width);
		dashSpace = defaultDashSpace = (int) getResources().getDimension(
				cn.elvetro.wbk.ui.R.dimen.dashed_line_default_dash_space);
		dashColor = defaultDashColor = getResources().getColor(
				cn.elvetro.wbk.ui.R.color.dashed_line_default_dash_color);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(dashColor);
	}

	public int getDashColor() {
		return dashColor;
	}

	public int getDashSpace() {
		return dashSpace;
	}

	public int getDashWidth() {
		return dashWidth;
	}

	/**
	 * Dash count is (available width - dashWidth) / (dashWidth + dashSpace) with integer division,
	 * and half the remainder shifts the start. Example: width 100, no padding, dash 4, space 2
	 * gives 96 / 6 = 16 dashes, remainder 0, starting at x 0. A zero sum of width and space makes
	 * the division throw ArithmeticException, and when the available width is smaller than a dash
	 * the count is zero or negative and nothing is drawn.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int containerWidth = getWidth();
		// the dashes are centered, the remaining width is split between both sides
		int numDashes = (containerWidth - paddingLeft - paddingRight - dashWidth)
				/ (dashSpace + dashWidth);
		int leftRemain = (containerWidth - paddingLeft - paddingRight - dashWidth)
				% (dashSpace + dashWidth);
		int drawableStartX = paddingLeft + leftRemain / 2;
		for (int i = 0; i < numDashes; i++) {
			int left = drawableStartX + (dashWidth + dashSpace) * i;
			canvas.drawRect(left, 0, left + dashWidth, getHeight(), paint);
		}
	}

	public void setDashColor(int color) {
		this.dashColor = color;
		paint.setColor(color);
		invalidate();
	}

	/**
	 * Only stores the value; the paint is unaffected because spacing matters only in the onDraw
	 * arithmetic.
	 */
	public void setDashSpace(int dashSpace) {
		this.dashSpace = dashSpace;
		invalidate();
	}

	public void setDashWidth(int dashWidth) {
		this.dashWidth = dashWidth;
		invalidate();
	}
}
