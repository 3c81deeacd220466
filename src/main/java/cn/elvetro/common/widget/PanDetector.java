package cn.elvetro.common.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Two-finger pinch detector: tells its listener where a pinch starts (the focus point), each step's
 * scale factor with the distance between the fingers, and its end.
 */
public class PanDetector {

	public interface PanListener {
		boolean onScaleBegin(float x, float y);

		boolean onScale(float scaleFactor, float span);

		void onScaleEnd();
	}

	private final ScaleGestureDetector detector;

	private PanDetector(Context context, final PanListener listener) {
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector d) {
				return listener.onScaleBegin(d.getFocusX(), d.getFocusY());
			}

			@Override
			public boolean onScale(ScaleGestureDetector d) {
				return listener.onScale(d.getScaleFactor(), d.getCurrentSpan());
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector d) {
				listener.onScaleEnd();
			}
		});
	}

	public static PanDetector create(Context context, PanListener listener) {
		return new PanDetector(context, listener);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}
}
