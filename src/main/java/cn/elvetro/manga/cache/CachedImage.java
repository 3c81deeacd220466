package cn.elvetro.manga.cache;

/**
 * The .buka path found for a chapter (null when it has none).
 */
class CachedImage {
	public int volume;
	public int page;
	public String path;

	public CachedImage(int volume, int page, String path) {
		this.volume = volume;
		this.page = page;
		this.path = path;
	}
}
