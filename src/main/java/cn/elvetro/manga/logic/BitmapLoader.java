package cn.elvetro.manga.logic;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Implementations key both the view load and the later bitmap lookup by the same integer id.
 */
public interface BitmapLoader {
	/**
	 * load image and display to imageview
	 */
	void loadImage(int id, String url, ImageView view);
	
	/**
	 * get bitmap with id
	 */
	Bitmap getBitmap(int id);
}
