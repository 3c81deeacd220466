/*
 * Each instance holds one URL and one callback. fetch asks Fresco's image pipeline for the decoded
 * bitmap and builds a Palette on whatever thread the pipeline delivers on. post then forwards the
 * outcome to the main thread through a Handler.
 */
package cn.elvetro.manga.md.image;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.graphics.Palette;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

/**
 * Loads a picture through Fresco and works out its colour palette, handed to the callback on the
 * main thread (onFailed when the picture cannot be had).
 */
public class ImageFetcher {
	public interface PaletteCallback {
		void onPaletteReady(Palette palette);

		void onFailed();
	}

	private final String url;
	private final PaletteCallback callback;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageFetcher(String url, PaletteCallback callback) {
		this.url = url;
		this.callback = callback;
	}

	public void fetch() {
		if (url == null || url.length() == 0) {
			// A null or empty URL fails at once on the calling thread, without going through the
			// handler.
			callback.onFailed();
			return;
		}
		DataSource<CloseableReference<CloseableImage>> source = Fresco.getImagePipeline()
				.fetchDecodedImage(ImageRequest.fromUri(Uri.parse(url)), null);
		source.subscribe(new BaseBitmapDataSubscriber() {
			@Override
			protected void onNewResultImpl(Bitmap bitmap) {
				if (bitmap == null) {
					post(null);
					return;
				}
				// The palette is generated from an immutable copy of the bitmap before this
				// callback returns.
				post(Palette.from(bitmap.copy(bitmap.getConfig(), false)).generate());
			}

			@Override
			protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
				post(null);
			}
		}, CallerThreadExecutor.getInstance());
	}

	/**
	 * A null palette stands for any failure, whether the fetch failed or delivered no bitmap.
	 */
	private void post(final Palette palette) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (palette != null) {
					callback.onPaletteReady(palette);
				} else {
					callback.onFailed();
				}
			}
		});
	}
}
