package cn.elvetro.manga.md.model.order;

import android.util.SparseArray;

import cn.elvetro.manga.md.model.ComicCard;

import java.util.List;

public class ScheduleResultEvent {
	/**
	 * Holds the passed SparseArray by reference, so later changes to it show here.
	 */
	public SparseArray<List<ComicCard>> groups;

	public ScheduleResultEvent(SparseArray<List<ComicCard>> groups) {
		this.groups = groups;
	}
}
