/*
 * A spinning loading indicator. Every constructor loads one animation resource, found by name at
 * runtime, and sets it to run at constant speed. show() makes the view visible and starts that
 * animation; hide() removes the view from layout and stops it.
 */
package cm.pass.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import cm.pass.sdk.utils.ResourceIds;

public class LoadingImageVIew extends ImageView {

	private Animation animation = null;
	private LinearInterpolator interpolator = null;

	public LoadingImageVIew(Context context) {
		super(context);
		initAnimation();
	}

	public LoadingImageVIew(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAnimation();
	}

	public LoadingImageVIew(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAnimation();
	}

	/**
	 * Called from every constructor, so the animation is set before any show() call can use it.
	 */
	protected void initAnimation() {
		animation = AnimationUtils.loadAnimation(getContext(),
				ResourceIds.getAnimId(getContext(), "umcsdk_anim_loading"));
		interpolator = new LinearInterpolator();
		animation.setInterpolator(interpolator);
	}

	/**
	 * Stops any running spin before the background is swapped, so the view stays still until
	 * show() is called again.
	 */
	public void setLoadingBackground(int resid) {
		clearAnimation();
		setBackgroundResource(resid);
	}

	public void show() {
		setVisibility(View.VISIBLE);
		startAnimation(animation);
	}

	public void hide() {
		setVisibility(View.GONE);
		clearAnimation();
	}
}
