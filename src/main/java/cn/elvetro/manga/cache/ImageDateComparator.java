/*
 * Sorts pictures by dateModified, newest first; equal dates compare as equal.
 */
package cn.elvetro.manga.cache;

import cn.elvetro.manga.md.model.album.ImageItem;

import java.util.Comparator;

/**
 * Sort by time: the newest picture first.
 */
public class ImageDateComparator implements Comparator<ImageItem> {
	@Override
	public int compare(ImageItem a, ImageItem b) {
		if (a.dateModified == b.dateModified) {
			return 0;
		}
		// Compares instead of subtracting, so a large difference cannot overflow the int result.
		return a.dateModified > b.dateModified ? -1 : 1;
	}
}
