/*
 * Pairs a decoded thumbnail with its request key and the request's priority.
 */
package cn.elvetro.manga.logic;

import android.graphics.Bitmap;

class LoadedImage {
	
	public LoadedImage(String url, Bitmap bitmap, int index){
		this.url = url;
		this.bitmap = bitmap;
		this.index = index;
	}

	String url;
	Bitmap bitmap;
	int index;
}
