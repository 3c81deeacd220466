/*
 * Draws a centered row of dark, filled half-discs hanging from the top edge, used as a divider.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.elvetro.manga.util.DisplayUtil;

/**
 * 二维码上下分隔显示
 */
public class ViewQRCodeSeparation extends View {
	private Paint paint;
	private RectF rect;

	public ViewQRCodeSeparation(Context context) {
		super(context);

		initPaint();
	}

	public ViewQRCodeSeparation(Context context, AttributeSet attrs) {
		super(context, attrs);

		initPaint();
	}

	public ViewQRCodeSeparation(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initPaint();
	}

	private void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xff1a1a1a);

		rect=new RectF();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();

		int diameter = DisplayUtil.dipToPx(5.0F,getContext());
		int span=(diameter+diameter);

		// Each disc spans two diameters, with a diameter of gap between discs. Example: with a
		// diameter of 10 px and a width of 300, count = 280/30 = 9 and start = (300-270)/2 = 15.
		int count=(width-span)/(span+diameter);
		int start=(width-count*(span+diameter))/2;

		for(int i=0;i<count;++i) {
			rect.left=start+i*(span+diameter)+diameter/2;
			rect.top=-diameter;
			rect.right=rect.left+span;
			rect.bottom=diameter;

			// The oval runs from -diameter to diameter around y=0, so the sweep from 0 to 180
			// degrees fills only its lower half inside the view.
			canvas.drawArc(rect,0,180,true,paint);
		}
	}
}
