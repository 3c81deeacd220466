/*
 * Lookup key holding a chapter id, which OrderCache compares with ChapterOrder.chapterId.
 */
package cn.elvetro.manga.cache;

class OrderKey {
	public int index = 0;

	public OrderKey() {
	}

	public OrderKey(int index) {
		this.index = index;
	}
}
