package cn.elvetro.manga.cache;

import cn.elvetro.manga.md.model.album.AlbumFolder;

import java.util.Comparator;

/**
 * Orders picture folders by name, the way ImageItemComparator orders the pictures.
 */
public class AlbumComparator implements Comparator<AlbumFolder> {
	private NameComparator comparator = new NameComparator();

	@Override
	public int compare(AlbumFolder a, AlbumFolder b) {
		return comparator.compareNames(a.name, b.name);
	}
}
