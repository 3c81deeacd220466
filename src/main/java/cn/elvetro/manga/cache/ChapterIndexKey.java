package cn.elvetro.manga.cache;

/**
 * The key of a cached chapter index: comic, chapter and version.
 */
class ChapterIndexKey extends cn.elvetro.manga.util.IntPair {
	public int third;

	public ChapterIndexKey(int first, int second, int third) {
		super(first, second);
		this.third = third;
	}
}
