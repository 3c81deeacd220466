package cn.elvetro.manga.cache;

/**
 * The key of a cached chapter index: comic, chapter and version.
 */
class IntPair extends cn.elvetro.manga.util.IntPair {
	public int third;

	public IntPair(int first, int second, int third) {
		super(first, second);
		this.third = third;
	}
}
