/*
 * Holds one chapter's pages in reading order and answers which page id lies before or after a
 * given id, returning 0 whenever there is no such neighbour.
 */
package cn.elvetro.manga.cache;

import cn.elvetro.manga.logic.MangaDetail;

class ChapterOrder {
	
	public int chapterId;
	public boolean isLocal;
	public ChapterPage[] pages;
	
	public ChapterOrder() {
		this.chapterId = 0;
		this.isLocal = true;
		this.pages = null;
	}
	
	/**
	 * Linear search by id; -1 when pages is unset or the id is absent.
	 */
	private int indexOfPage(int pageId) {
		if (pages == null)
			return -1;
		
		for (int i=0; i<pages.length; ++i) {
			if (pages[i].id == pageId) {
				return i;
			}
		}
		return -1;
	}
	
	public int nextPageId(int pageId) {
		if (pages == null)
			return 0;
		
		int index = indexOfPage(pageId);
		// With ids [10,11,12], nextPageId(12) hits the last index and returns 0, as does an
		// unknown id.
		if (index < 0 || index >= pages.length - 1)
			return 0;
		
		return pages[index+1].id;
	}
	
	public int prevPageId(int pageId) {
		if (pages == null)
			return 0;
		
		int index = indexOfPage(pageId);
		if (index <= 0 || index >= pages.length)
			return 0;
		
		return pages[index-1].id;
	}

	// links are stored in reverse order
	void load(int chapterId, MangaDetail.Link[] links) {
		this.chapterId = chapterId;
		pages = new ChapterPage[links.length];
		for (int i=0; i<links.length; ++i) {
			MangaDetail.Link link = links[links.length-1-i];
			pages[i] = new ChapterPage();
			pages[i].id = link.chapterId;
			pages[i].offset = link.index;
			pages[i].length = link.type;
			pages[i].name = link.title;
		}
	}
}
