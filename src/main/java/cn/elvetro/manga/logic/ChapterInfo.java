/*
 * Serializable record of one chapter's display and download state. The short constructor sets
 * identity, presentation and counters. The long one delegates to it, then adds download totals,
 * the lock flag and the sort position.
 */
package cn.elvetro.manga.logic;

import java.io.Serializable;
import java.util.HashMap;

public class ChapterInfo implements Serializable {
	public int mangaId;
	public int chapterNo;
	public String title;
	public String coverUrl;
	public String pageUrl;
	public int order;
	public MangaDetail.ResourceSizes state;
	public int pageCount;
	public int total;
	public int downloaded;
	public int unreadCount;
	public int newCount;
	public boolean locked;
	public int sortIndex;
	public HashMap<Integer, Integer> progressMap;

	public ChapterInfo(int mangaId, int chapterNo, String title, String coverUrl, String pageUrl, int order,
			MangaDetail.ResourceSizes state, int pageCount, int newCount, int unreadCount) {
		// Created first, so instances from either constructor start with an empty, non-null map.
		this.progressMap = new HashMap<Integer, Integer>();
		this.mangaId = mangaId;
		this.chapterNo = chapterNo;
		this.title = title;
		this.coverUrl = coverUrl;
		this.pageUrl = pageUrl;
		this.order = order;
		this.state = state;
		this.pageCount = pageCount;
		this.unreadCount = unreadCount;
		this.newCount = newCount;
	}

	public ChapterInfo(int mangaId, int chapterNo, String title, String coverUrl, String pageUrl, int order,
			MangaDetail.ResourceSizes state, int pageCount, int newCount, int total, int unreadCount, int downloaded,
			boolean locked, int sortIndex) {
		// Arguments are positional and many share the int type: newCount comes before total and
		// unreadCount after it, so a swapped call still compiles.
		this(mangaId, chapterNo, title, coverUrl, pageUrl, order, state, pageCount, newCount, unreadCount);
		this.downloaded = downloaded;
		this.total = total;
		this.locked = locked;
		this.sortIndex = sortIndex;
	}

	public boolean hasUnread() {
		// For example, unreadCount 0 and newCount 2 gives true; zero or negative values in both
		// give false.
		return this.unreadCount > 0 || this.newCount > 0;
	}
}
