/*
 * Pairs an integer key with its decoded bitmap for delivery.
 */
package cn.elvetro.manga.logic;

import android.graphics.Bitmap;

class LoadedBitmap {
	int key;
	Bitmap bitmap;

	public LoadedBitmap(int iKey, Bitmap iBitmap) {
		key = iKey;
		bitmap = iBitmap;
	}
}
