/*
 * Pairs a decoded bitmap with the scale its decoder reported.
 */
package cn.elvetro.manga.util;

import android.graphics.Bitmap;

public class DecodedBitmap {
	public Bitmap bitmap;

    public float scale;
}
