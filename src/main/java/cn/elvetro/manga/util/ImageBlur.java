package cn.elvetro.manga.util;

import android.graphics.Bitmap;

/**
 * Blurs a picture for a frosted background: scaled down first, then a box blur of the given
 * radius run over rows and columns.
 */
public class ImageBlur {

	public static Bitmap blurBitmap(Bitmap source, float scale, int radius) {
		int width = Math.max(1, Math.round(source.getWidth() * scale));
		int height = Math.max(1, Math.round(source.getHeight() * scale));
		Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
		int[] pixels = new int[width * height];
		small.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] tmp = new int[pixels.length];
		boxBlur(pixels, tmp, width, height, radius, true);
		boxBlur(tmp, pixels, width, height, radius, false);
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, width, 0, 0, width, height);
		return out;
	}

	/** Averages each pixel with its neighbours within radius along rows or columns. */
	private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean rows) {
		int lines = rows ? height : width;
		int length = rows ? width : height;
		for (int line = 0; line < lines; line++) {
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
					int p = rows ? in[line * width + k] : in[k * width + line];
					a += p >>> 24;
					r += (p >> 16) & 0xFF;
					g += (p >> 8) & 0xFF;
					b += p & 0xFF;
					n++;
				}
				int index = rows ? line * width + i : i * width + line;
				out[index] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
			}
		}
	}
}
