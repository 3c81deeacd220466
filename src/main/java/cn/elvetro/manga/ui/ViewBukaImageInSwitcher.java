/*
 * A page view for the reader's switcher that shows a spec-area image together with a page number,
 * a message and a progress layout. It follows the same order as the other page modes: clearImage
 * looks up the children and hides them, setPageIndex shows progress, and showBitmap or showMessage
 * replaces it. showBitmap also passes the fit rectangle to the image, and recycle clears the
 * view's tag. Bounds and zoom state are read from the image, while the control type and parameter
 * are kept in fields for other code to read.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.common.widget.BukaImageView_SpecArea;
import cn.elvetro.common.widget.GestureSwitchLayout;
import cn.elvetro.manga.R;
import cn.elvetro.manga.logic.VersionType;

public class ViewBukaImageInSwitcher extends BukaSubViewInSwitcherImpl {
	private BukaImageView_SpecArea img;
	private TextView pageNo;
	private TextView msg;
	private LinearLayout progLayout;
	private int imageCtrlType;
	private String imageCtrlParam;

	public ViewBukaImageInSwitcher(Context context) {
		super(context);
	}

	public ViewBukaImageInSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewBukaImageInSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	//
	// override methods of BukaSubViewInSwitcher
	//
	@Override
	public void setPageIndex(int pageIndex) {
		hideMessage();

		pageNo.setText(Integer.toString(pageIndex));
		pageNo.setVisibility((pageIndex >= 0) ? View.VISIBLE : View.GONE);
		progLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void showBitmap(Bitmap bitmap, Rect fitImagePos) {
		if (img != null) {
			img.setImageBitmap(bitmap);
			// Only this page mode forwards the fit rectangle; the clip and flip pages ignore it.
			img.setFitImagePosition(fitImagePos);

			hideProgress();

            img.setVisibility(View.VISIBLE);
		}
	}

	public void showMessage(String message) {
		if (message != null) {
			hideProgress();

			msg.setText(message);
			msg.setVisibility(View.VISIBLE);
		}
	}
    @Override
    public void setInteractive(boolean hasNext) {
        String message = getContext().getString(hasNext ? R.string.noNextChapter : R.string.noPrevChapter);
        showMessage(message);
    }

	@Override
	public void clearImage() {
		img = (BukaImageView_SpecArea) findViewById(R.id.img);
		progLayout = (LinearLayout) findViewById(R.id.progLayout);
		pageNo = (TextView) findViewById(R.id.pageNo);
		msg = (TextView) findViewById(R.id.msg);

		// In the official build, both the page and the image get the light platform background
		// before they are hidden.
		if (VersionType.isOfficialVersion()) {
			setBackgroundResource(android.R.color.background_light);
			img.setBackgroundResource(android.R.color.background_light);
		}

		recycle();
	}

	@Override
	public void recycle() {
		// Clearing the tag drops whatever object was attached to this view for its previous page.
		setTag(null);

		if (progLayout != null) {
			progLayout.setVisibility(View.GONE);
		}
		if (pageNo != null) {
			pageNo.setVisibility(View.GONE);
		}
		if (msg != null) {
			msg.setVisibility(View.GONE);
		}
		if (img != null) {
			img.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean isImageReady() {
		return img != null && img.getVisibility() == View.VISIBLE;
	}

	public void hideProgress() {
		progLayout.setVisibility(View.GONE);
	}

	@Override
	public Bitmap getBitmap() {
		if (img != null) {
			BitmapDrawable bd = (BitmapDrawable) img.getDrawable();
			return bd != null ? bd.getBitmap() : null;
		}
		return null;
	}

    @Override
    public GestureSwitchLayout.ForegroundTarget getChildImageOperateEvent() {
        return img;
    }

    public Rect getImageBoundsOffset() {
		// Returns null unless the image is visible, so callers get bounds only for a page that is
		// shown.
		return isImageReady() ? img.getImageBoundsOffset() : null;
	}

	public String getImageCtrlParam() {
		return imageCtrlParam;
	}

	public int getImageCtrlType() {
		return imageCtrlType;
	}

	public boolean isImageZoomed() {
		// Reports false before clearImage has found the image.
		return img != null && img.isZoomed();
	}

	public void hideMessage() {
		msg.setVisibility(View.GONE);
	}

	@Override
	public void setDoubleTapToEnlarge(boolean enlarge) {
		if (img != null) {
			img.setDoubleTapToEnlarge(enlarge);
		}
	}
}
