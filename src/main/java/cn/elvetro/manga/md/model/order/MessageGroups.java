package cn.elvetro.manga.md.model.order;

import android.util.SparseArray;

import cn.elvetro.manga.md.model.ComicCard;

import java.util.List;

public class MessageGroups {
	/**
	 * Holds the passed SparseArray by reference, so later changes to it show here.
	 */
	public SparseArray<List<ComicCard>> groups;

	public MessageGroups(SparseArray<List<ComicCard>> groups) {
		this.groups = groups;
	}
}
