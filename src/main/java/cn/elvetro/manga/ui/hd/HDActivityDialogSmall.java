/*
 * Sizes this activity's window as a fixed-width panel: 366dp wide, and as tall as the screen less
 * the status bar and a 48dp margin, capped at 525dp. The dp sizes are converted to pixels once in
 * onAttachedToWindow. onBack applies them then and again after each orientation change, followed
 * by the subclass hook.
 */
package cn.elvetro.manga.ui.hd;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.WindowManager;

import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.DisplayUtil;

public class HDActivityDialogSmall extends BukaHDBaseFragmentActivity {
	
	/**
	 * These pixel sizes stay 0 until onAttachedToWindow fills them, so onBack must not run before
	 * that.
	 */
	private int width = 0;
	private int maxHeight = 0;
	private int bottomMargin = 0;

	private int orientation;
	
	protected void onOrientationChanged() {}
	
	private void onBack() {
		int statusBarHeigth = Resources.getSystem().getDimensionPixelSize(	
				Resources.getSystem().getIdentifier("status_bar_height",
				"dimen", "android"));
		int height = DisplayUtil.getScreenHeight(HDActivityDialogSmall.this) 
								- statusBarHeigth - bottomMargin;
		// Example: a 1600px screen with a 50px status bar and a 96px margin gives 1454. At density
		// 2 this is capped to 1050 (525dp).
		height = height > maxHeight ? maxHeight : height;
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = width;
		lp.height = height;
		getWindow().setAttributes(lp);
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onContentChanged();
		getWindow().setBackgroundDrawableResource(R.drawable.hd_window_bg);
		orientation = getResources().getConfiguration().orientation;
		width = DisplayUtil.dipToPx(366.0f, HDActivityDialogSmall.this);
		maxHeight = DisplayUtil.dipToPx(525.0f, HDActivityDialogSmall.this);
		bottomMargin = DisplayUtil.dipToPx(48.0f, HDActivityDialogSmall.this);
		onBack();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The stored orientation filters out configuration changes that do not rotate the screen.
		if (orientation != newConfig.orientation) {
			onBack();
			onOrientationChanged();
			orientation = newConfig.orientation;
		}
	}
}
