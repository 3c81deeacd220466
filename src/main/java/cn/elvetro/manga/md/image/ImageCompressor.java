package cn.elvetro.manga.md.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks a picture for upload: at most maxPixels pixels and maxBytes bytes, as JPEG.
 */
public class ImageCompressor {

	/**
	 * Writes the shrunk copy of src to dst. False when src can't be decoded, the copy can't be
	 * brought under maxBytes, or dst can't be written.
	 */
	public static boolean compress(String src, String dst, int maxPixels, int maxBytes) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return false;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while ((long) (bounds.outWidth / options.inSampleSize) * (bounds.outHeight / options.inSampleSize) > maxPixels) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(src, options);
		if (bitmap == null) {
			return false;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int quality = 90; quality >= 30; quality -= 20) {
				out.reset();
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
				if (out.size() <= maxBytes) {
					File file = new File(dst);
					if (file.getParentFile() != null) {
						file.getParentFile().mkdirs();
					}
					FileOutputStream fos = new FileOutputStream(file);
					try {
						out.writeTo(fos);
					} finally {
						fos.close();
					}
					return true;
				}
			}
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			bitmap.recycle();
		}
	}
}
