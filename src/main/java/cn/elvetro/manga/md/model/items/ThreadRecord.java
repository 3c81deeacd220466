/*
 * Holds one bookshelf or history entry and keeps it in step with three sources: a
 * MangaHistoryTable.HistoryItem, a synced BookshelfItem and a UserMangaRecord. Constructors fill
 * the fields from a source, and the update methods overwrite them later; the favorite flag is
 * written back to FavoriteRemovedStore only when it changes. The two getters prefer a nonzero
 * value from ReadProgressStore over the stored field. matches ties records by threadId alone,
 * while equals compares all twelve fields.
 */
package cn.elvetro.manga.md.model.items;

import android.text.TextUtils;

import cn.elvetro.manga.util.ImagePathUtil;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.BookshelfItem;
import cn.elvetro.manga.logic.UserMangaRecord;
import cn.elvetro.manga.md.prefs.FavoriteRemovedStore;
import cn.elvetro.manga.md.prefs.ReadProgressStore;
import cn.elvetro.manga.md.image.ObjectUtil;

public class ThreadRecord implements Matchable {
	public int order;
	public int threadId;
	public int forumId;
	public String title;
	public boolean visible;
	public String timeText;
	public String author;
	public String summary;
	public int status;
	public int replyCount;
	public boolean locked;
	public boolean favorite;
	
	public ThreadRecord() {
	}
	
	// Drops a leading "第" prefix.
	private String cleanText(String text) {
		// A null or empty input becomes "", so later equals calls on the result need no null
		// check; "第12" becomes "12".
		if (TextUtils.isEmpty(text)) {
			text = "";
		} else if (text.startsWith("第")) {
			text = text.substring(1);
		}
		return text;
	}
	
	public int getReplyCount() {
		// A nonzero last-read value stored for this threadId overrides replyCount, and zero counts
		// as no entry; for example, a store value of 0 with replyCount 35 returns 35.
		int read = ReadProgressStore.getInstance().getLastRead(threadId);
		if (read != 0) return read;
		return replyCount;
	}
	
	public int getStatusValue() {
		// Same rule as getReplyCount, using the stored last-update value in place of status.
		int update = ReadProgressStore.getInstance().getLastUpdate(threadId);
		if (update != 0) return update;
		return status;
	}
	
	public ThreadRecord(MangaHistoryTable.HistoryItem historyItem) {
		this.threadId = historyItem.mangaId;
		this.forumId = historyItem.readMode;
		// timeText receives the normalized cover image path.
		this.timeText = ImagePathUtil.normalizeImagePath(historyItem.logoUrl);
		this.title = historyItem.mangaName;
		this.locked = historyItem.upFlag;
		this.replyCount = historyItem.latestChapterId;
		this.author = cleanText(historyItem.latestChapterName);
		this.status = historyItem.lastUpChapterId;
		// favorite holds whether FavoriteRemovedStore lists this manga as removed.
		this.favorite = FavoriteRemovedStore.getInstance().isRemoved(historyItem.mangaId);
	}
	
	/**
	 * From a synced bookshelf item: cid and pname are the read progress, lastChap and lastUp the
	 * newest chapter, invalid the removed flag.
	 */
	public ThreadRecord(BookshelfItem mangaInfo) {
		this.threadId = mangaInfo.mid;
		this.forumId = mangaInfo.readMode2;
		this.timeText = ImagePathUtil.appendImageNameLowMemory(mangaInfo.logoDir,mangaInfo.logo);
		this.title = mangaInfo.name;
		this.locked = false;
		this.replyCount = mangaInfo.cid;
		this.author = cleanText(mangaInfo.pname);
		this.status = mangaInfo.lastChap;
		this.summary = mangaInfo.lastUp;
		this.favorite = mangaInfo.invalid;
	}
	
	public void updateFromDetail(BookshelfItem mangaInfo) {
		this.timeText = ImagePathUtil.appendImageNameLowMemory(mangaInfo.logoDir,mangaInfo.logo);
		this.title = mangaInfo.name;
		this.locked = false;
		this.replyCount = mangaInfo.cid;
		this.author = cleanText(mangaInfo.pname);
		this.status = mangaInfo.lastChap;
		this.summary = mangaInfo.lastUp;
		// The store is written only when the flag differs, so repeated calls with the same invalid
		// value cause no writes.
		if (this.favorite != mangaInfo.invalid) {
			FavoriteRemovedStore.getInstance().setRemoved(mangaInfo.mid,mangaInfo.invalid);
			this.favorite = mangaInfo.invalid;
		}
	}
	
	public void updateFromStatus(UserMangaRecord record) {
		this.replyCount = record.chapterId;
		this.author = cleanText(record.mangaName);
	}
	
	public void setSummary(String value) {
		this.summary = cleanText(value);
	}
	
	public boolean applyNetworkUpdate(final MangaHistoryTable.HistoryItem historyItem) {
		// The new values are cleaned first so the comparison below sees the same form that gets
		// stored.
		String timeText = ImagePathUtil.normalizeImagePath(historyItem.logoUrl);
		String author = cleanText(historyItem.latestChapterName);
		String summary = cleanText(historyItem.reserved);
		// This is computed before any field is overwritten, because after the assignments every
		// comparison would be equal. timeText, title and author are dereferenced here, so they
		// must be non-null; summary goes through TextUtils.equals, which accepts null.
		final boolean hasChanged = !this.timeText.equals(timeText) 
				|| !this.title.equals(historyItem.mangaName)
				|| this.locked != historyItem.upFlag 
				|| this.replyCount != historyItem.latestChapterId
				|| !this.author.equals(author) 
				|| this.status != historyItem.lastUpChapterId
				|| !TextUtils.equals(this.summary, summary)
				|| this.favorite != historyItem.changed;
		this.timeText = timeText;
		this.title = historyItem.mangaName;
		this.locked = historyItem.upFlag;
		this.replyCount = historyItem.latestChapterId;
		this.author = author;
		this.status = historyItem.lastUpChapterId;
		this.summary = summary;
		// As in updateFromDetail, changed is copied into favorite and the store only on a
		// difference, and hasChanged already counts that difference.
		if (this.favorite != historyItem.changed) {
			FavoriteRemovedStore.getInstance().setRemoved(historyItem.mangaId,historyItem.changed);
			this.favorite = historyItem.changed;
		}
		return hasChanged;
	}
	
	@Override
	public boolean matches(Object other) {
		if(this == other) return true;
		if(other == null || getClass() != other.getClass()) return false;
		return ((ThreadRecord)other).threadId == this.threadId;
	}

	@Override
	public boolean equals(Object other) {
		if(this == other) return true;
		if(other == null || getClass() != other.getClass()) return false;
		final ThreadRecord threadRecord = (ThreadRecord)other;
		return ObjectUtil.equal(threadId, threadRecord.threadId)
				&& ObjectUtil.equal(forumId, threadRecord.forumId)
				&& ObjectUtil.equal(title, threadRecord.title)
				&& ObjectUtil.equal(timeText, threadRecord.timeText)
				&& ObjectUtil.equal(replyCount, threadRecord.replyCount)
				&& ObjectUtil.equal(author, threadRecord.author)
				&& ObjectUtil.equal(status, threadRecord.status)
				&& ObjectUtil.equal(summary, threadRecord.summary)
				&& ObjectUtil.equal(locked, threadRecord.locked)
				&& ObjectUtil.equal(order,threadRecord.order)
				&& ObjectUtil.equal(visible, threadRecord.visible)
				&& ObjectUtil.equal(favorite,threadRecord.favorite);
	}
}
