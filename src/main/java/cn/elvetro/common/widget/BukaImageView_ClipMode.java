/*
 * Image view variant that fits tall images to the view width at the top instead of showing the
 * whole image, and pages the view up or down with animation.
 */
package cn.elvetro.common.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;

public class BukaImageView_ClipMode extends BukaImageView {

	public BukaImageView_ClipMode(Context context) {
		super(context);
	}

	public BukaImageView_ClipMode(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BukaImageView_ClipMode(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public boolean scrollToBottom() {
		boolean changed = false;
		Rect rect = getImageRect();
		if (rect != null) {
			int vheight = getHeight();
			// Pages only when more than a tenth of the view height lies below, moving at most
			// three quarters of the height, e.g. view 1000 and bottom 1300 move up 300.
			if (vheight * 1.1 < rect.bottom) {
				int dy = -Math.min(vheight * 3 / 4, rect.bottom - vheight);
				Matrix m = new Matrix(getImageMatrix());
				m.postTranslate(0, dy);
				animateTo(m);
				changed = true;
			}
		}
		return changed;
	}
	
	public boolean scrollToTop() {
		boolean changed = false;
		Rect rect = getImageRect();
		if (null != rect) {
			int vheight = getHeight();
			if (-vheight * 0.1 > rect.top) {
				int dy = Math.min(vheight * 3 / 4, -rect.top);
				Matrix m = new Matrix(getImageMatrix());
				m.postTranslate(0, dy);
				animateTo(m);
				changed = true;
			}
		}
		return changed;
	}
	
	@Override
	public Matrix getFitImagePosition() {
		Rect rect = getImageResourceRect();
		int vwidth = getWidth();
		// A 1000x3000 bitmap in a 1000x1500 view gives 1500000 < 2100000, so it scales to width at
		// 1.0 with no offset.
		if (getHeight() * rect.width() >= rect.height() * vwidth * 0.7) {
			return super.getFitImagePosition();
		} else {
			float xScale = (float)vwidth / rect.width();
			Matrix m = new Matrix();
			m.postScale(xScale, xScale);
			return m;
		}
	}
}
