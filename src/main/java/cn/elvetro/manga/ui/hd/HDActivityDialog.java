/*
 * Sizes this activity's window as a dialog-like panel with a fixed shape, both on attach and after
 * each orientation change. updateLayoutSize takes one screen edge as its base and never lets it go
 * below 450dp. It then scales that base to 80% and makes the other side 1.4 times longer, swapping
 * width and height in landscape. The stored orientation lets onConfigurationChanged skip changes
 * that do not rotate the screen.
 */
package cn.elvetro.manga.ui.hd;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.WindowManager;

import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.DisplayUtil;

public class HDActivityDialog extends BukaHDBaseFragmentActivity {

	private int orientation;
	
	/**
	 * Hook for subclasses. It is called after the window has been resized for a new orientation
	 * and does nothing here.
	 */
	protected void onOrientationChanged() {}
	
	private void updateLayoutSize() {
		
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		int mannualMinHeight = DisplayUtil.dipToPx(450.0f, HDActivityDialog.this);
		
		int width = 0;
		if (isLandscape) {
			// In landscape the base is the screen height less the status bar. That base ends up as
			// the window height, and the longer 1.4x side becomes the width.
			int statusBarHeigth = Resources.getSystem()
					.getDimensionPixelSize(	Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android"));
			
			width = DisplayUtil.getScreenHeight(HDActivityDialog.this) - statusBarHeigth;
		} else {
			width = DisplayUtil.getScreenWidth(HDActivityDialog.this);
		}
		
		// Example in portrait: a 1200px wide screen with 450dp = 900px stays at 1200. It becomes a
		// width of 960 and a height of 1344.
		width = width < mannualMinHeight ? mannualMinHeight : width;
		width = (int) (width * 0.8f);
		int height = (int) (width * 1.4f);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width =  isLandscape ? height : width;
		lp.height = isLandscape ? width : height;
		getWindow().setAttributes(lp);
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onContentChanged();
		getWindow().setBackgroundDrawableResource(R.drawable.hd_window_bg);
		// Records the starting orientation so that later configuration changes can be compared
		// against it.
		orientation = getResources().getConfiguration().orientation;
		updateLayoutSize();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (orientation != newConfig.orientation) {
			updateLayoutSize();
			onOrientationChanged();
			// Updated last, so onOrientationChanged still sees the old value in the field.
			orientation = newConfig.orientation;
		}
	}
}
