/*
 * Orders MangaFile items with directories before files, then by FileNameComparator name rules for
 * the chapter path. Items of the same kind go straight to the name comparison. compare casts both
 * arguments, so other types throw ClassCastException.
 */
package cn.elvetro.manga.cache;

import cn.elvetro.manga.logic.MangaFile;

import java.util.Comparator;

public class ItemComparator implements Comparator {
	private FileNameComparator nameComparator;
	
	public ItemComparator(String chapterPath) {
		nameComparator = new FileNameComparator(chapterPath);
	}

	public int compareItems(MangaFile item1, MangaFile item2) {
    if (item1.isDirectory() && item2.isFile()) {
      return -1;
    }

    if (item1.isFile() && item2.isDirectory()) {
      return 1;
    }
		
		return nameComparator.compareNames(item1.name, item2.name);
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareItems((MangaFile)lhs, (MangaFile)rhs);
	}
}
