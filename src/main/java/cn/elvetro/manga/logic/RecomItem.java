/*
 * Holds one recommendation's id, title, image address and image pixel size for the gallery.
 */
package cn.elvetro.manga.logic;

import cn.elvetro.manga.ui.hd.RecomGallery;

public class RecomItem extends RecomGallery.RecomItemView {
	public int id;
	public String title;
	public String imageUrl;
	public int width;
	public int height;
}
