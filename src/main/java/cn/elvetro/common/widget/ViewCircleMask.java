/*
 * A view that draws a filled circle with an outline ring, centred on its canvas. The fill switches
 * between a normal and a pressed colour. Sizes and colours come from the CircleMask styled
 * attributes and fall back to 0 when unset. setPressed recolours the fill paint, and
 * dispatchSetPressed invalidates the view so the change is redrawn.
 */
package cn.elvetro.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.elvetro.manga.ui.R;

public class ViewCircleMask extends View {
	private Paint fillPaint;
	private Paint strokePaint;
	private int radius;
	private int strokeColor;
	private int strokeWidth;
	private int normalColor;
	private int pressedColor;
	
	public ViewCircleMask(Context context) {
		super(context);
		init(context, null, 0);
	}

	public ViewCircleMask(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ViewCircleMask(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context, attrs, defStyle);
	}
	
	private void updateColor() {
		fillPaint.setColor(isPressed() ? pressedColor : normalColor);
	}
	
	private void init(Context context, AttributeSet attrs, int defStyle) {
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CircleMask, defStyle, 0);
		radius = array.getDimensionPixelSize(R.styleable.CircleMask_radius, 0);
		strokeColor = array.getColor(R.styleable.CircleMask_strokeColor, 0);
		strokeWidth = array.getDimensionPixelSize(R.styleable.CircleMask_strokeWidth, 0);
		normalColor = array.getColor(R.styleable.CircleMask_normalColor, 0);
		pressedColor = array.getColor(R.styleable.CircleMask_pressedColor, 0);
		array.recycle();
		
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		// updateColor needs fillPaint, so it runs only after that paint exists.
		updateColor();
		
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(strokeColor);
		strokePaint.setStrokeWidth(strokeWidth);
	}
	
	@Override
	protected void dispatchSetPressed(boolean pressed) {
		super.dispatchSetPressed(pressed);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, radius, fillPaint);
		// The ring is drawn at radius minus half the stroke width, so its outer edge lands on
		// radius. For example, radius 20 with width 4 puts the stroke centre at 18, covering 16 to
		// 20. An odd width such as 3 rounds down to an offset of 1.
		canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, radius - strokeWidth / 2, strokePaint);
	}
	
	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		updateColor();
	}

}
