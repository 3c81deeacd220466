/*
 * One image bucket: display name, directory path, image items and their count.
 */
package cn.elvetro.manga.md.model.album;

import java.io.Serializable;
import java.util.ArrayList;

public class AlbumFolder implements Serializable {

	public String name;
	public String path;
	public ArrayList<ImageItem> images;
	public int count = 0;
	public boolean selected = false; 
}
