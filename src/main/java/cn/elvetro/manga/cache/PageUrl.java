package cn.elvetro.manga.cache;

/**
 * One address a page can be downloaded from, with the referer to send and the check applied to
 * what arrives (PageSourceLoader.isValidStream).
 */
public class PageUrl {
	public String url;
	public String referer;
	public int checkMode;

	public PageUrl(String url, String referer, int checkMode) {
		this.url = url;
		this.referer = referer;
		this.checkMode = checkMode;
	}
}
