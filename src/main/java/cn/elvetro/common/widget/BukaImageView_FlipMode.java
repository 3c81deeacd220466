/*
 * Image view variant whose fit position can align a page narrower than the view to the left or
 * right instead of centring it.
 */
package cn.elvetro.common.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;

public class BukaImageView_FlipMode extends BukaImageView {
	/**
	 * 1 aligns left, 2 aligns right, and any other value centres; a change requests layout, and
	 * onLayout then applies the new fit matrix.
	 */
	private int posFlag = 0;

	public BukaImageView_FlipMode(Context context) {
		super(context);
	}

	public BukaImageView_FlipMode(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BukaImageView_FlipMode(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public Matrix getFitImagePosition() {
		float dx = 0.f, dy = 0.f, xyScale = 0.f;

		int viewWidth = getWidth();
		int viewHeight = getHeight();
		RectF resourceRectf = getImageResourceRectF();

		// scale based on height
		if (resourceRectf.width() * viewHeight < resourceRectf.height() * viewWidth) {
			xyScale = (float) viewHeight / resourceRectf.height();
			dx = (viewWidth - resourceRectf.width() * xyScale) / 2;
			// Alignment applies only to height-fitted images and keeps an 8 px margin unless the
			// centred margin is already smaller, e.g. view 600 and scaled width 400: centred 100,
			// left 8, right 600 - 8 - 400 = 192.
			if (posFlag == 1) { // left
				dx = (dx < 8) ? dx : 8;
			} else if (posFlag == 2) { // right
				dx = (dx < 8) ? dx : (viewWidth - 8 - resourceRectf.width() * xyScale);
			}
		} else { // based on width
			xyScale = (float) viewWidth / resourceRectf.width();
			dy = (viewHeight - resourceRectf.height() * xyScale) / 2;
		}

		Matrix mI = new Matrix();
		mI.postScale(xyScale, xyScale);
		mI.postTranslate(dx, dy);

		return mI;
	}
	
	public int getPosFlag() {
		return posFlag;
	}
	
	public void setPosFlag(int flag) {
		if (posFlag != flag) {
			posFlag = flag;
			requestLayout();
		}
	}
}
