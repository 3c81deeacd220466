package cn.elvetro.manga.cache;

import cn.elvetro.manga.logic.MangaFile;

import java.util.Comparator;

public class ItemComparator implements Comparator {
	private FileNameComparator nameComparator;
	
	public ItemComparator(String chapterPath) {
		nameComparator = new FileNameComparator(chapterPath);
	}

	/**
	 * Leading items sort before trailing ones; every other pairing uses file name order.
	 */
	public int compareItems(MangaFile item1, MangaFile item2) {
    if (item1.isLeading() && item2.isTrailing()) {
      return -1;
    }

    if (item1.isTrailing() && item2.isLeading()) {
      return 1;
    }
		
		return nameComparator.compare2(item1.fileName, item2.fileName);
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareItems((MangaFile)lhs, (MangaFile)rhs);
	}
}
