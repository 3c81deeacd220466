package cn.elvetro.manga.md.image;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * Shows pictures in Fresco views.
 */
public class FrescoLoader {
	/**
	 * Shows the picture at url in the view; an empty url clears it.
	 */
	public static void display(SimpleDraweeView view, String url) {
		if (view == null) {
			return;
		}
		view.setImageURI(TextUtils.isEmpty(url) ? null : Uri.parse(url));
	}

	public interface ImageLoadCallback {
		void onFailure();

		/** The bitmap is valid only during the call. */
		void onSuccess(Bitmap bitmap);
	}

	/**
	 * Fetches and decodes the picture at url through Fresco's pipeline (and its caches) and hands
	 * the bitmap to the callback on a background thread.
	 */
	public static void load(String url, final ImageLoadCallback callback) {
		if (TextUtils.isEmpty(url)) {
			callback.onFailure();
			return;
		}
		ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();
		DataSource<CloseableReference<CloseableImage>> source =
				Fresco.getImagePipeline().fetchDecodedImage(request, null);
		source.subscribe(new BaseBitmapDataSubscriber() {
			@Override
			protected void onNewResultImpl(Bitmap bitmap) {
				if (bitmap == null) {
					callback.onFailure();
				} else {
					callback.onSuccess(bitmap);
				}
			}

			@Override
			protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
				callback.onFailure();
			}
		}, CallerThreadExecutor.getInstance());
	}
}
