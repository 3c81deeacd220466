/*
 * Holds one history entry as a plain record, filled from a MangaHistoryTable.HistoryItem or set
 * field by field. matches treats two records as the same entry when their threadId agrees, while
 * equals also compares date, title, selected and order; forumId takes part in neither.
 */
package cn.elvetro.manga.md.model.items;

import cn.elvetro.manga.util.ImagePathUtil;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.md.image.ObjectUtil;

public class SimpleRecord implements Matchable {
	public int order;
	public int threadId;
	public int forumId;
	public String title;
	public String date;
	public boolean selected;
	
	public SimpleRecord() {
	}
	
	public SimpleRecord(MangaHistoryTable.HistoryItem historyItem) {
		this.forumId = historyItem.readMode;
		this.threadId = historyItem.mangaId;
		this.title = historyItem.mangaName;
		// date receives the normalized logo URL of the history item, not a time value.
		this.date = ImagePathUtil.normalizeImagePath(historyItem.logoUrl);
	}
	
	@Override
	public boolean matches(Object other) {
		if(this == other) return true;
		if(other == null || getClass() != other.getClass()) return false;
		return ((SimpleRecord)other).threadId == this.threadId;
	}

	@Override
	public boolean equals(Object other) {
		if(this == other) return true;
		if(other == null || other.getClass() != getClass()) return false;
		final SimpleRecord simpleRecord = (SimpleRecord)other;
		return ObjectUtil.equal(threadId,simpleRecord.threadId)
				&& ObjectUtil.equal(date,simpleRecord.date)
				&& ObjectUtil.equal(title,simpleRecord.title)
				&& ObjectUtil.equal(selected,simpleRecord.selected)
				&& ObjectUtil.equal(order, simpleRecord.order);
	}
}
