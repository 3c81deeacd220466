/*
 * Image view that positions its drawable only through the image matrix, for pinch zoom, drags,
 * flings, double-tap zoom and a snap-back after a drag. Gesture callbacks from
 * GestureSwitchLayout.ForegroundTarget either change the matrix directly or hand a target matrix
 * to MatrixAnimator, which interpolates toward it, while FlingAnimator moves the matrix frame by
 * frame from an OverScroller. Both animators and onDragStart share one busy flag in the view;
 * while it is set, new animations, flings, scrolls, drag starts and double-taps are refused.
 * onLayout resets the matrix to getFitImagePosition, which subclasses override.
 */
package cn.elvetro.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.OverScroller;
import android.widget.Scroller;

public class BukaImageView extends ImageView implements GestureSwitchLayout.ForegroundTarget  {
	/**
	 * Shared by both animators and by drag handling; while true, animate, flingWithBounds,
	 * onDragStart, onDoubleTapAt, onFlingBy and onScrollBy do nothing.
	 */
	private boolean busy = false;
	/**
	 * Set at drag start so that the next onLongPress snaps the image into place instead of only
	 * posting onSettled.
	 */
	private boolean fitPending = false;
	/**
	 * Focus point recorded at drag start; onDrag scales around it, and so does the three-times
	 * zoom-out in onLongPress.
	 */
	private float pivotX = 0, pivotY = 0;
	
	protected MatrixAnimator matrixAnimator;
	protected FlingAnimator flingAnimator;
	
	/**
	 * When false, a double-tap on an unzoomed image does nothing.
	 */
	private boolean doubleTapToEnlarge = true;
	
	public BukaImageView(Context context) {
		super(context);
		
		matrixAnimator = new MatrixAnimator();
		flingAnimator = new FlingAnimator();
		
		setup(context);
	}

	public BukaImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		matrixAnimator = new MatrixAnimator();
		flingAnimator = new FlingAnimator();
		
		setup(context);
	}
	
	public BukaImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		matrixAnimator = new MatrixAnimator();
		flingAnimator = new FlingAnimator();
		
		setup(context);
	}
	
	/**
	 * ScaleType.MATRIX is needed for setImageMatrix to take effect; the animators build their
	 * scrollers from the Context here.
	 */
	private void setup(Context context) {
		setScaleType(ScaleType.MATRIX);
		
		matrixAnimator.initialize(context);
		flingAnimator.initialize(context);
	}
	
	
	/**
	 * Uses zero bias, so an oversized rect is snapped flush to the view edges and a smaller one is
	 * centred.
	 */
	protected Rect fitRect(Rect fitThis, Rect toThis) {
		return clampRect(fitThis, toThis, 0, 0);
	}
	
	/* Places destRect relative to clippingRect, per axis:
	  (a) centres it when it is no larger than clippingRect, or
	  (b) moves it so that no gap wider than the bias opens at either edge, or
	  (c) keeps its original position otherwise
	*/
	protected Rect clampRect(Rect destRect, Rect clippingRect, int hbias, int vbias) {
		Rect outRect = null;
		
		outRect = new Rect();
		// horizontal
		if (destRect.width() <= clippingRect.width()) { // no larger than viewport
			// For example, a 300-wide rect in a 400-wide clip starting at 0 gets left 50.
			outRect.left = clippingRect.left + (clippingRect.width() - destRect.width()) / 2;
		} else if (destRect.left > hbias) {
			// The edge tests compare against hbias and clippingRect.right only, so they assume
			// clippingRect starts at 0, as every caller here passes.
			outRect.left = hbias;
		} else if (destRect.right < (clippingRect.right - hbias)) {
			// For example, with a 400-wide clip, a 1000-wide rect whose right is 300 gets left 400
			// - 1000 = -600, so its right lands on 400.
			outRect.left = clippingRect.right - destRect.width() - hbias;
		} else {
			outRect.left = destRect.left;
		}
		
		// vertical
		if (destRect.height() <= clippingRect.height()) { 	// no larger than viewport
			outRect.top = clippingRect.top + (clippingRect.height() - destRect.height()) / 2;
		} else if (destRect.top > vbias) {
			outRect.top = vbias;
		} else if (destRect.bottom < (clippingRect.bottom - vbias)) {
			outRect.top = clippingRect.bottom - destRect.height() - vbias;
		} else {
			outRect.top = destRect.top;
		}
		
		outRect.right = outRect.left + destRect.width();
		outRect.bottom = outRect.top + destRect.height();
		
		return outRect;
	}
	
	@Override
	public void onLongPress() {
		// After a drag, one correction is chosen: back to the fit matrix if the image became
		// smaller than fit, down to three view widths if it exceeds three times the view on both
		// axes, otherwise a shift into the view. Without a pending drag, onSettled is only posted.
		if (fitPending) {
			// The drag left busy set, and animateTo refuses to start while busy, so it must be
			// cleared first.
			setBusy(false);
			
			Rect destRect = getImageRect();
			Matrix mI = getFitImagePosition();
			RectF mapRectf = new RectF(getImageResourceRectF());
			mI.mapRect(mapRectf);
			
			int viewWidth = getWidth();
			int viewHeight = getHeight();
			
			// The 1 px slack absorbs the int truncation in getImageRect.
			if (destRect.width() + 1 < mapRectf.width() || destRect.height() + 1 < mapRectf.height()) {
				// zoom out to fit
				animateTo(mI);
			} else if (destRect.width() > viewWidth * 3.0f && destRect.height() > viewHeight * 3.0f) {
				// zoom out to 3x
				float scale = viewWidth * 3 * 1.0f / getImageResourceRect().width();
				Matrix m = new Matrix(getImageMatrix());
				float[] vals = new float[9];
				m.getValues(vals);
				// scale begins as the absolute target, three view widths over the bitmap width;
				// dividing by the current MSCALE_X gives the relative factor postScale needs, e.g.
				// view 500 and bitmap 1000 give 1.5, and a current scale of 6 gives 0.25.
				scale = scale / vals[0];
				
				m.postScale(scale, scale, pivotX, pivotY);
				animateTo(m);
			} else {
				// move content into viewport
				Rect fitRect = new Rect(0, 0, viewWidth, viewHeight);
				fitRect = fitRect(destRect, fitRect);
				
				int deltaX = fitRect.left - destRect.left;
				int deltaY = fitRect.top - destRect.top;
				
				// Shifts of 2 px or less are skipped so that rounding noise does not start an
				// animation.
				if (Math.abs(deltaX) > 2 || Math.abs(deltaY) > 2) {
					Matrix m = new Matrix(getImageMatrix());
					m.postTranslate(deltaX, deltaY);
					animateTo(m);
				}
			}
			
			fitPending = false;
		} else {
			post(new Runnable() {
				public void run() {
					onSettled();
				}
			});
		}
	}
	
	/**
	 * Animates the image matrix from its current value to a target by running a Scroller over a
	 * fixed virtual distance and reading its position as a 0..1 fraction, reposting itself each
	 * frame.
	 */
	class MatrixAnimator implements Runnable {
		private int duration = 1000; // scroll range mapped onto the 0..1 interpolation fraction
		
		private Scroller scroller = null;
		private Matrix startMatrix = null;
		private Matrix endMatrix = null;
		
		/**
		 * Only translation and scale are blended linearly, and skew or rotation is dropped.
		 * Scaling around the translated origin keeps the translation intact, e.g. halfway between
		 * tx 0, scale 1 and tx 100, scale 3 gives tx 50, scale 2.
		 */
		private Matrix interpolate(float x) {
			float[] vs = new float[9];
			float[] ve = new float[9];
			Matrix interM = new Matrix();
			
			startMatrix.getValues(vs);
			endMatrix.getValues(ve);
			
			// X, Y
			float nx = vs[Matrix.MTRANS_X] + (ve[Matrix.MTRANS_X] - vs[Matrix.MTRANS_X]) * x;
			float ny = vs[Matrix.MTRANS_Y] + (ve[Matrix.MTRANS_Y] - vs[Matrix.MTRANS_Y]) * x;
			float sx = vs[Matrix.MSCALE_X] + (ve[Matrix.MSCALE_X] - vs[Matrix.MSCALE_X]) * x;
			float sy = vs[Matrix.MSCALE_Y] + (ve[Matrix.MSCALE_Y] - vs[Matrix.MSCALE_Y]) * x;
			
			interM.postTranslate(nx, ny);
			interM.postScale(sx, sy, nx, ny);
			return interM;
		}
		
		public void initialize(Context context) {
			scroller = new Scroller(context);
		}
		
		public void animate(Matrix target, int duration) {
			// Refuses while busy, so a running animation or fling is never replaced midway.
			if (isBusy() || getImageMatrix() == null || target == null) {
				return;
			}

			startMatrix = new Matrix(getImageMatrix());
			endMatrix = new Matrix(target);
			
			setBusy(true);
			// The duration parameter is the time in ms, while this.duration is only the virtual
			// scroll distance.
			scroller.startScroll(0, 0, this.duration, 0, duration);
			post(this);
		}
		
		public void setBusy(boolean busy) {
			BukaImageView.this.setBusy(busy);
		}
		
		public boolean isBusy() {
			return BukaImageView.this.isBusy();
		}
		
		public void run() {
			if (scroller.computeScrollOffset()) {
				// Progress over the virtual range, e.g. currX 250 gives 0.25.
				float dx = scroller.getCurrX() * 1.0f / this.duration;
				
				Matrix interMatrix = interpolate(dx);
				setImageMatrix(interMatrix);
				
				// Values outside 0..1 end the animation at once; otherwise busy is cleared on the
				// first frame after the scroller reports finished.
				if (dx < 0 || dx > 1) {
					setBusy(false);
				} else {
					post(this);
				}
			} else {
				setBusy(false);
			}
		}
	}
	
	public void animateTo(Matrix matrix) {
		// Every animated move in these views lasts 500 ms.
		matrixAnimator.animate(matrix, 500);
	}
	
	/**
	 * Flings the image by starting an OverScroller at the image's current left and top, then
	 * applying each frame's position change as a matrix translation.
	 */
	class FlingAnimator implements Runnable {
		private OverScroller scroller = null;
		/**
		 * Marks whether this animator started the current busy period, so stop cancels only its
		 * own fling and leaves a busy flag set by a drag or matrix animation alone.
		 */
		private boolean busy = false;
		
		/**
		 * Previous scroller position; run translates by the difference, so the matrix accumulates
		 * steps rather than being set absolutely.
		 */
		private int lastX = 0, lastY = 0;
		
		public void fling(int dx, int dy) {
			flingWithBounds(dx, dy, 0, 0);
		}
		
		public void flingWithBounds(int dx, int dy, int overX, int overY) {
			if (isBusy()) { return; }
			
			int scrollX, scrollY;
			int minX, maxX, minY, maxY;			// minX = min scroll X , maxX = max scroll X
			int initialVelX = 0, initialVelY = 0;
			
			int viewWidth = getWidth();
			int viewHeight = getHeight();
			
			Rect destRect = getImageRect();
			
			lastX = scrollX = destRect.left;
			lastY = scrollY = destRect.top;
			
			// Flings only when the image overflows the view on some axis. An axis that fits is
			// pinned at its centred position with no overscroll, and velocity is kept only on an
			// axis the image already covers edge to edge. For example, view 400 and image 1000
			// wide let x range from -600 to 0.
			if (destRect.width() > viewWidth || destRect.height() > viewHeight) {
				minX = (destRect.width() <= viewWidth) ? ((viewWidth - destRect.width()) / 2) : (viewWidth - destRect.width());
				maxX = (destRect.width() <= viewWidth) ? ((viewWidth - destRect.width()) / 2) : 0;
				minY = (destRect.height() <= viewHeight) ? ((viewHeight - destRect.height()) / 2) : (viewHeight - destRect.height());
				maxY = (destRect.height() <= viewHeight) ? ((viewHeight - destRect.height()) / 2) : 0;
				overX = (destRect.width() <= viewWidth) ? 0 : overX;
				overY = (destRect.height() <= viewHeight) ? 0 : overY;
				initialVelX = (destRect.left <= 0 && destRect.right >= viewWidth) ? dx : 0;
				initialVelY = (destRect.top <= 0 && destRect.bottom >= viewHeight) ? dy : 0;
				
				setBusy(true);
				scroller.fling(scrollX, scrollY, initialVelX, initialVelY, minX, maxX, minY, maxY, overX, overY);
				post(this);
			}
		}
		
		public void initialize(Context context) {
			scroller = new OverScroller(context);
			scroller.setFriction(0.1f);
		}
		
		public void setBusy(boolean busy) {
			this.busy = busy;
			BukaImageView.this.setBusy(busy);
		}
		
		public boolean isBusy() {
			return BukaImageView.this.isBusy();
		}
		
		public void stop() {
			if (busy) {
				scroller.forceFinished(true);
				setBusy(false);
			}
		}
		
		public void run() {
			if (scroller.computeScrollOffset()) {
				int newX = scroller.getCurrX();
				int newY = scroller.getCurrY();
				
				Matrix m = new Matrix(getImageMatrix());
				m.postTranslate(newX - lastX, newY - lastY);
				setImageMatrix(m);
				
				lastX = newX;
				lastY = newY;
				
				post(this);
			} else {
				setBusy(false);
			}
		}
	}
	
	
	/**
	 * Compares only the sizes of the current and fit rects, so a panned image at fit size does not
	 * count as zoomed.
	 */
	public boolean isZoomed() {
		Rect currRect = getImageRect();
		Matrix fi = getFitImagePosition();
		RectF displayRectf = new RectF(getImageResourceRectF());
		fi.mapRect(displayRectf);
		
		Rect fitRect = new Rect((int)displayRectf.left, (int)displayRectf.top, (int)displayRectf.right, (int)displayRectf.bottom);
		
		return !(currRect.width() == fitRect.width() && currRect.height() == fitRect.height());
	}
	
	protected void setBusy(boolean busy) {
		this.busy = busy;
	}
	
	protected boolean isBusy() {
		return busy;
	}
	

	@Override
	public void onDownAt(float x, float y) {
		// A touch down cancels a running fling so the finger takes over at once.
		flingAnimator.stop();
	}
	
	@Override
	public boolean onDragStart(float scaleX, float scaleY) {
		// Returns false while an animation runs; otherwise busy stays set until onLongPress clears
		// it through fitPending.
		if (isBusy()) {
			return false;
		}
		
		pivotX = scaleX;
		pivotY = scaleY;

		setBusy(true);
		fitPending = true;
		
		return true;
	}


	@Override
	public boolean onDrag(float ratio, float factor) {
		// Values of factor under 50 are ignored, yet the event is still reported as consumed.
		if (factor < 50) {
			return true;
		}
		
		Matrix m = getImageMatrix();
		if (m == null) {
			return true;
		}
		
		// The live matrix is scaled in place, so ratios from successive calls multiply.
		m.postScale(ratio, ratio, pivotX, pivotY);
		setImageMatrix(m);
		postInvalidate();
		
		return true;
	}
	
	@Override
	public boolean onDoubleTapAt(float x, float y) {
		// A zoomed image animates back to fit. Otherwise it is enlarged 1.6 times around the tap
		// and then shifted by fitRect so no gap opens at the edges, e.g. an 800-wide fit image in
		// an 800 view becomes 1280 wide, with left kept between -480 and 0.
		if (isBusy()) { return false; }
		
		if (isZoomed()) {
			Matrix fi = getFitImagePosition();
			animateTo(fi);
		} else if (doubleTapToEnlarge) {
			Matrix m = new Matrix(getImageMatrix());
			m.postScale(1.6f, 1.6f, x, y);
			
			RectF displayRectf = new RectF(getImageResourceRectF());
			m.mapRect(displayRectf);
			
			Rect fitRect = new Rect((int)displayRectf.left, (int)displayRectf.top, (int)displayRectf.right, (int)displayRectf.bottom);
			Rect viewRect = new Rect(0, 0, getWidth(), getHeight());
			viewRect = fitRect(fitRect, viewRect);
			
			float deltaX = viewRect.left - displayRectf.left;
			float deltaY = viewRect.top - displayRectf.top;
			m.postTranslate(deltaX, deltaY);
			
			animateTo(m);
		}
		
		return true;
	}
	
	
	@Override
	public boolean onFlingBy(float velocityX, float velocityY) {
		boolean handled = false;
		// When busy, the gesture is consumed without a fling. A fling starts only if content is
		// hidden past the edge the image moves toward, with 1 px slack for rounding.
		if (isBusy()) { return true; }
		
		Rect destRect = getImageRect();
		int spaceX = getWidth();
		int spaceY = getHeight();
		
		if ((velocityX > 0 && destRect.left < -1) 
				|| (velocityX < 0 && destRect.right > spaceX + 1)
				|| (velocityY > 0 && destRect.top < -1)
				|| (velocityY < 0 && destRect.bottom > spaceY + 1)) {
			flingAnimator.fling((int)velocityX, (int)velocityY);
			handled = true;
		}
		
		return handled;
	}
	
	@Override
	public boolean onScrollBy(float distanceX, float distanceY, float pivotX, float pivotY) {
		boolean retVal = false;
		// Moves the image by the negative scroll distance, then clamps with zero bias so an
		// oversized image leaves no gap and a smaller one stays centred; returns true only if the
		// matrix moved.
		if (isBusy()) { return true; }
		
		Matrix matrix = getImageMatrix();

		if (matrix != null) {
			RectF mapRectf = new RectF(getImageResourceRectF());
			matrix.mapRect(mapRectf);

			Rect origin = new Rect((int) mapRectf.left, (int) mapRectf.top, (int) mapRectf.right, (int) mapRectf.bottom);
			Rect viewRect = new Rect(0, 0, getWidth(), getHeight());
			Rect target = new Rect(origin);
			
			target.offset((int) -distanceX, (int) -distanceY);
			target = clampRect(target, viewRect, 0, 0);
			
			int deltaX = target.left - origin.left;
			int deltaY = target.top - origin.top;
			
			if (deltaX != 0 || deltaY != 0) {
				matrix.postTranslate(deltaX, deltaY);
				setImageMatrix(matrix);
				postInvalidate();
				retVal = true;
			}
		}

		return retVal;
	}


	/**
	 * Empty hook; onLongPress posts it when no drag was pending.
	 */
	public void onSettled() {
	}
	
	/**
	 * Scales the whole bitmap to fit inside the view with its aspect kept and centres it on the
	 * spare axis, e.g. 1000x2000 in 500x500: 500000 < 1000000 picks height, giving scale 0.25 and
	 * dx (500 - 250) / 2 = 125.
	 */
	public Matrix getFitImagePosition() {
		float dx = 0.f, dy = 0.f, xyScale = 0.f;

		int viewWidth = getWidth();
		int viewHeight = getHeight();
		RectF resourceRectf = getImageResourceRectF();

		// scale based on height
		if (resourceRectf.width() * viewHeight < resourceRectf.height() * viewWidth) {
			dx = (viewWidth - resourceRectf.width() * viewHeight / resourceRectf.height()) / 2;
			xyScale = (float) viewHeight / resourceRectf.height();
		} else { // based on width
			dy = (viewHeight - resourceRectf.height() * viewWidth / resourceRectf.width()) / 2;
			xyScale = (float) viewWidth / resourceRectf.width();
		}

		Matrix mI = new Matrix();
		mI.postScale(xyScale, xyScale);
		mI.postTranslate(dx, dy);
		
		return mI;
	}


	
	/**
	 * Returns null only when there is no image matrix; the mapped coordinates are truncated to
	 * ints.
	 */
	public Rect getImageRect() {
		Matrix matrix = getImageMatrix();
		Rect rect = null;
		
		if (matrix != null) {
			RectF displayRectf = new RectF(getImageResourceRectF());
			matrix.mapRect(displayRectf);
			
			rect = new Rect((int)displayRectf.left, (int)displayRectf.top, (int)displayRectf.right, (int)displayRectf.bottom);
		}
		
		return rect;
	}
	
	public Rect getImageResourceRect() {
		Rect resourceRect = new Rect(0, 0, 0, 0);
		// An empty rect is returned when there is no drawable, bitmap or intrinsic size.
		Drawable drawable = getDrawable();
		// A BitmapDrawable gives its bitmap's pixel size; other drawables count only when both
		// intrinsic dimensions are positive.
		BitmapDrawable btmpDrawable = (drawable instanceof BitmapDrawable) ? (BitmapDrawable)drawable : null;
		if (btmpDrawable != null) {
			Bitmap bitmap = btmpDrawable.getBitmap();
			if (bitmap != null) {
				resourceRect.right = bitmap.getWidth();
				resourceRect.bottom = bitmap.getHeight();
			}
		} else if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			resourceRect.right = drawable.getIntrinsicWidth();
			resourceRect.bottom = drawable.getIntrinsicHeight();
		}
		
		return resourceRect;
	}
	
	public RectF getImageResourceRectF() {
		Rect imgrect = getImageResourceRect();
		return new RectF(imgrect.left, imgrect.top, imgrect.right, imgrect.bottom); 
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Every layout, changed or not, resets the matrix to the fit position and discards any
		// zoom or pan.
		super.onLayout(changed, left, top, right, bottom);
		
		Matrix m = getFitImagePosition();
		setImageMatrix(m);
	}
	
	public void setDoubleTapToEnlarge(boolean enabled) {
		doubleTapToEnlarge = enabled;
	}
}
