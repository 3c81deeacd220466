/*
 * Pairs a chapter's backup host list with its page sources, as CacheReader.load builds them.
 */
package cn.elvetro.manga.cache;

public class ChapterPages{
	public String[] urls = null;
	public PageSource[] pages = null;

	public ChapterPages(String[] urls, PageSource[] pages) {
		this.urls = urls; this.pages = pages;
	}
}
