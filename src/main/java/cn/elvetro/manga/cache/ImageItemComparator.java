/*
 * Orders ImageItem objects by name through NameComparator; compare casts its raw arguments, so any
 * other type throws ClassCastException.
 */
package cn.elvetro.manga.cache;

import cn.elvetro.manga.md.model.album.ImageItem;

import java.util.Comparator;

public class ImageItemComparator implements Comparator
{
	private NameComparator comparator = new NameComparator();
	
	public int compareItems(ImageItem a, ImageItem b){
		return comparator.compareNames(a.name, b.name);
	}
	
	@Override
	public int compare(Object a, Object b) {		
		return compareItems((ImageItem)a, (ImageItem) b);
	}

}
