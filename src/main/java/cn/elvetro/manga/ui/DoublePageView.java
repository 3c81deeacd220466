/*
 * Shows up to two pages side by side, using two inflated flip switchers, one for each half. Each
 * call goes to the left switcher for index 0 and to the right switcher for index 1; any other
 * index is ignored. initSwitchers must run first, because every other method uses the switchers it
 * creates. In right-to-left mode the right switcher is placed first, so the page order is
 * mirrored. changeViewMode and reset toggle the second switcher's visibility and the left one's
 * position flag, and getBitmap joins whatever pages are ready into one bitmap.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class DoublePageView extends LinearLayout {

	public DoublePageView(Context context) {
		super(context);
	}

	/**
	 * 双页显示
	 */
	private ViewBukaFlipInSwitcher leftSwitcher = null;
	private ViewBukaFlipInSwitcher rightSwitcher = null;

	/**
	 * Starts at 0. changeViewMode treats 2 as the mode that hides the right switcher, and
	 * isDoubleMode reports true for any value other than 0.
	 */
	private int viewMode = 0;
	private boolean rightToLeft = false;

	public void reset() {
		viewMode = 0;
		rightSwitcher.setVisibility(View.VISIBLE);
		// Restores the same position flag that changeViewMode sets for any mode other than 2.
		leftSwitcher.setImagePosFlag(rightToLeft ? 1 : 2);

		leftSwitcher.recycle();
		rightSwitcher.recycle();
	}

	public void setPosition(int curIndex, int pageIndex) {
		if (pageIndex == 0) {
			leftSwitcher.setPageIndex(curIndex);
		} else if (pageIndex == 1) {
			rightSwitcher.setPageIndex(curIndex);
		}
	}

	public void setPageBitmap(Bitmap bmp, Rect pageBitmapRegion,
			int pageType) {
		if (pageType == 0) {
			leftSwitcher.showBitmap(bmp, pageBitmapRegion);
		} else if (pageType == 1) {
			rightSwitcher.showBitmap(bmp, pageBitmapRegion);
		}
	}

	public void initSwitchers(boolean rightToLeft) {
		this.rightToLeft = rightToLeft;

		LayoutInflater inflater = LayoutInflater.from(getContext());
		leftSwitcher = (ViewBukaFlipInSwitcher) inflater.inflate(
				R.layout.view_bukaflip_in_switcher, null);
		rightSwitcher = (ViewBukaFlipInSwitcher) inflater.inflate(
				R.layout.view_bukaflip_in_switcher, null);

		leftSwitcher.clearImage();
		rightSwitcher.clearImage();

		// In right-to-left mode the roles swap, so the right switcher gets flag 2 and the left one
		// gets flag 1.
		ViewBukaFlipInSwitcher belowSwitcher = rightToLeft ? rightSwitcher : leftSwitcher;
		ViewBukaFlipInSwitcher aboveSwitcher = rightToLeft ? leftSwitcher : rightSwitcher;

		belowSwitcher.setImagePosFlag(2);
		aboveSwitcher.setImagePosFlag(1);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		attachViewToParent(leftSwitcher, -1, lp);
		// Index 0 inserts the right switcher before the left one in right-to-left mode, so it is
		// drawn on the left; otherwise both are appended in order. The equal weights of 1.0 split
		// the width evenly.
		attachViewToParent(rightSwitcher, rightToLeft ? 0 : -1, lp);

		requestLayout();
	}

	public void setSwitcherFlag(boolean flag, int pi) {
		if (pi == 0) {
			leftSwitcher.setInteractive(flag);
		} else if (pi == 1) {
			rightSwitcher.setInteractive(flag);
		}
	}

	public boolean changeViewMode(int viewMode) {
		// When the mode is unchanged nothing is recycled or changed and false is returned, so a
		// repeated call does nothing.
		if (this.viewMode != viewMode) {
			// try release resource used by current left and right switcher
			rightSwitcher.recycle();

			// work out image display position params for different mode
			if (viewMode == 2) {
				rightSwitcher.setVisibility(View.GONE);

				leftSwitcher.setImagePosFlag(0);
			} else {
				rightSwitcher.setVisibility(View.VISIBLE);

				leftSwitcher.setImagePosFlag(rightToLeft ? 1 : 2);
			}

			this.viewMode = viewMode;
			return true;
		}

		return false;
	}

	public boolean isDoubleMode() {
		return this.viewMode != 0;
	}

	public boolean hasImage(int pageType) {
		boolean hasImage = false;
		if (pageType == 0) {
			hasImage = leftSwitcher.isImageReady();
		} else if (pageType == 1) {
			hasImage = rightSwitcher.isImageReady();
		} else {
			// For any other page type the left page must be ready; the right one is also required
			// only when viewMode is 0.
			hasImage = leftSwitcher.isImageReady()
					&& (isDoubleMode() || rightSwitcher.isImageReady());
		}
		return hasImage;
	}

	public Bitmap getBitmap() {
		Bitmap leftBmp = leftSwitcher.isImageReady() ? leftSwitcher.getBitmap() : null;
		Bitmap rightBmp = rightSwitcher.isImageReady() ? rightSwitcher.getBitmap() : null;
		Bitmap bmpTotal = null;

		// Example: a 600x900 left page and a 640x880 right page give a 1240x900 bitmap, with the
		// right page drawn at x=600. If only one page is ready it is returned as is, and null is
		// returned when neither is ready.
		if (leftBmp != null && rightBmp != null) {
			bmpTotal = Bitmap.createBitmap(leftBmp.getWidth() + rightBmp.getWidth(),
					Math.max(leftBmp.getHeight(), rightBmp.getHeight()), Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bmpTotal);
			canvas.drawBitmap(leftBmp, 0, 0, null);
			canvas.drawBitmap(rightBmp, leftBmp.getWidth(), 0, null);
		} else {
			bmpTotal = leftBmp == null ? rightBmp : leftBmp;
		}

		return bmpTotal;
	}

	public int getViewMode() {
		return viewMode;
	}
}
