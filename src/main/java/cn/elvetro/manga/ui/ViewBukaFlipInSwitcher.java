/*
 * A page view for the reader's switcher in flip mode, with the same child views and the same call
 * order as the clip-mode page. clearImage has to find the flip-mode image, the number, the message
 * and the progress before setPageIndex, showBitmap or showMessage can touch them. recycle hides
 * all of them so the page can be reused. The image's position flag and double-tap zoom are passed
 * through unchanged.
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

import cn.elvetro.common.widget.BukaImageView_FlipMode;
import cn.elvetro.manga.R;

public class ViewBukaFlipInSwitcher extends BukaSubViewInSwitcherImpl {
	private BukaImageView_FlipMode img;
	private TextView pageNo;
	private TextView msg;
	private LinearLayout progLayout;

	public ViewBukaFlipInSwitcher(Context context) {
		super(context);
	}

	public ViewBukaFlipInSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewBukaFlipInSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	//
	// override methods of BukaSubViewInSwitcher
	//
	@Override
	public void setPageIndex(int pageIndex) {
		hideMessage();

		pageNo.setText(Integer.toString(pageIndex));
		// A negative index hides the number, but the progress layout is still shown.
		pageNo.setVisibility((pageIndex >= 0) ? View.VISIBLE : View.GONE);
		progLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void showBitmap(Bitmap bitmap, Rect fitImagePos) {
		if (img != null) {
			img.setImageBitmap(bitmap);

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
		// Until these lookups have run, the unguarded setPageIndex, hideProgress and hideMessage
		// throw NullPointerException.
		img = (BukaImageView_FlipMode) findViewById(R.id.img);
		progLayout = (LinearLayout) findViewById(R.id.progLayout);
		pageNo = (TextView) findViewById(R.id.pageNo);
		msg = (TextView) findViewById(R.id.msg);

		recycle();
	}

	@Override
	public void recycle() {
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

	public int getImagePosFlag() {
		// -1 stands for no flag while the image view has not yet been looked up.
		return img != null ? img.getPosFlag() : -1;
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

	public void hideMessage() {
		msg.setVisibility(View.GONE);
	}

	@Override
	public void setDoubleTapToEnlarge(boolean enlarge) {
		if (img != null) {
			img.setDoubleTapToEnlarge(enlarge);
		}
	}

	/**
	 * Calls before clearImage are ignored because img is still null.
	 */
	public void setImagePosFlag(int posFlag) {
		if (img != null) {
			img.setPosFlag(posFlag);
		}
	}
}
