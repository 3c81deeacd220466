/*
 * Shows a horizontally scrolling row of preview images loaded with Fresco, and tapping one opens
 * the gallery at its own position. initViews must be called once before setImages, because it
 * creates the inner LinearLayout and converts the dp sizes to pixels in place. setImages rebuilds
 * the row from two parallel URL arrays, and each image widens to its loaded aspect ratio at the
 * fixed height.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.elvetro.manga.md.activity.ActivityGallery;
import cn.elvetro.manga.util.DisplayUtil;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.ArrayList;
import java.util.Collections;

public class ViewAppPreViewHScrollView extends HorizontalScrollView {
	private LinearLayout container;
	/**
	 * These sizes are in dp until initViews overwrites them with pixel values in the same fields.
	 */
	private int itemWidth = 80;
	private int itemHeight = 120;
	private int padding = 10;
	private int itemMargin = 2;
	private SimpleDraweeView[] images;

	public ViewAppPreViewHScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ViewAppPreViewHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewAppPreViewHScrollView(Context context) {
		super(context);
	}

	public void initViews() {
		Context context = getContext();

		itemWidth = DisplayUtil.dipToPx(itemWidth, context);
		itemHeight = DisplayUtil.dipToPx(itemHeight, context);
		padding = DisplayUtil.dipToPx(padding, context);
		itemMargin = DisplayUtil.dipToPx(itemMargin, context);

		container = new LinearLayout(context);
		container.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setPadding(padding, 0, padding, 0);
		// Clipping is turned off so items can draw into the side padding while the row scrolls.
		container.setClipToPadding(false);
		container.setClipChildren(false);
		addView(container);
	}

	public void setImages(String[] imagesUrl, final String[] galleryUrl) {
		// Null, empty or unequal-length arrays are rejected and the current row is kept; otherwise
		// each preview URL pairs with the gallery URL at the same index.
		if (imagesUrl == null || galleryUrl == null || imagesUrl.length == 0
				|| galleryUrl.length == 0 || imagesUrl.length != galleryUrl.length)
			return;

		container.removeAllViews();
		images = new SimpleDraweeView[imagesUrl.length];
		for (int n = 0; n < images.length; n++) {
			LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
					itemWidth, itemHeight);
			// The margin goes only between items, so the first one starts right at the left
			// padding.
			if (n > 0) {
				itemParams.leftMargin = itemMargin;
			}
			images[n] = new SimpleDraweeView(getContext());
			images[n].setLayoutParams(itemParams);
			images[n].setBackgroundResource(R.drawable.bg);
			images[n].setClickable(true);
			images[n].setScaleType(ImageView.ScaleType.FIT_XY);
			// Anonymous listeners can only capture a final local, so each item keeps its own index
			// here for the click and the resize.
			final int position = n;
			images[n].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The whole gallery list is copied on every tap and opened at this item's
					// index.
					ArrayList<String> al = new ArrayList<String>();
					Collections.addAll(al, galleryUrl);
					ActivityGallery.start(
							ViewAppPreViewHScrollView.this.getContext(),
							position, al, "");
				}
			});
			BaseControllerListener controllerListener = new BaseControllerListener() {
				@Override
				public void onFinalImageSet(String id, Object obj, Animatable animatable) {
					ImageInfo imageInfo = (ImageInfo) obj;

					super.onFinalImageSet(id, imageInfo, animatable);

					// The width follows the image's aspect ratio at the fixed height: with
					// itemHeight 120 px, a 600x900 image becomes 80 px wide.
					images[position].getLayoutParams().width = (int) ((float) itemHeight * ((float) imageInfo.getWidth() / (float) imageInfo.getHeight()));
					images[position].requestLayout();
				}
			};

			AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setControllerListener(controllerListener)
					.setUri(Uri.parse(imagesUrl[n])).build();
			images[n].setController(controller);
			container.addView(images[n]);
		}
	}

	/**
	 * Detaches the container, but the images array and later setImages calls still use the
	 * detached container.
	 */
	public void removeContainer() {
		removeView(container);
	}
}
