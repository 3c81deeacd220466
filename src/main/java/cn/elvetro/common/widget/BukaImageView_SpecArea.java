package cn.elvetro.common.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;

/**
 * Fits a given area of the picture (its own pixel coordinates) to the view instead of the whole
 * picture, centred; with no area the whole picture is fitted.
 */
public class BukaImageView_SpecArea extends BukaImageView {
	private Rect fitArea = null;

	public BukaImageView_SpecArea(Context context) {
		super(context);
	}

	public BukaImageView_SpecArea(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BukaImageView_SpecArea(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setFitImagePosition(Rect area) {
		fitArea = area == null || area.isEmpty() ? null : new Rect(area);
		setImageMatrix(getFitImagePosition());
		invalidate();
	}

	@Override
	public Matrix getFitImagePosition() {
		if (fitArea == null || getWidth() == 0 || getHeight() == 0) {
			return super.getFitImagePosition();
		}
		float scale = Math.min((float) getWidth() / fitArea.width(), (float) getHeight() / fitArea.height());
		Matrix m = new Matrix();
		m.postTranslate(-fitArea.left, -fitArea.top);
		m.postScale(scale, scale);
		m.postTranslate((getWidth() - fitArea.width() * scale) / 2, (getHeight() - fitArea.height() * scale) / 2);
		return m;
	}

	/**
	 * How far the shown picture reaches past each edge of the view, in pixels (0 or less where it
	 * does not).
	 */
	public Rect getImageBoundsOffset() {
		Rect rect = getImageRect();
		if (rect == null) {
			return null;
		}
		return new Rect(-rect.left, -rect.top, rect.right - getWidth(), rect.bottom - getHeight());
	}
}
