package cn.elvetro.manga.md.model.album;

import java.io.Serializable;

/**
 * A picture of the media store, as AlbumLoader reads it.
 */
public class ImageItem implements Serializable {
	public String id;
	public String path;
	public String thumbnailPath;
	public String name;
	public long dateModified;
}
