package cn.elvetro.manga.md.image;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Keeps an activity's content above the soft keyboard on screens drawn under a translucent status
 * bar, where adjustResize does not shrink the window: the content's height follows the visible
 * part of the window.
 */
public class KeyboardHeightWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
	private final View content;
	private int usableHeight;

	private KeyboardHeightWatcher(View content) {
		this.content = content;
	}

	public static void watch(Activity activity) {
		ViewGroup frame = (FrameLayout) activity.findViewById(android.R.id.content);
		if (frame == null || frame.getChildCount() == 0) {
			return;
		}
		View content = frame.getChildAt(0);
		content.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardHeightWatcher(content));
	}

	@Override
	public void onGlobalLayout() {
		Rect visible = new Rect();
		content.getWindowVisibleDisplayFrame(visible);
		int height = visible.bottom;
		if (height == usableHeight || height <= 0) {
			return;
		}
		usableHeight = height;
		ViewGroup.LayoutParams params = content.getLayoutParams();
		int full = content.getRootView().getHeight();
		// The keyboard covers more than a quarter of the screen: shrink to what is visible.
		params.height = full - height > full / 4 ? height : ViewGroup.LayoutParams.MATCH_PARENT;
		content.requestLayout();
	}
}
