package cn.elvetro.manga.cache;

/**
 * Lookup key for OrderCache, compared against ChapterOrder.chapterId.
 */
class IndexKey2 {
	public int index = 0;

	public IndexKey2() {
	}

	public IndexKey2(int index) {
		this.index = index;
	}
}
