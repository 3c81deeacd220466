/*
 * Plain holder of a manga's ids, page count, titles and cover.
 */
package cn.elvetro.manga.logic;

public class MangaBrief {

	public int mangaId, chapterId, pageCount;
	public String title, subtitle;
	public String coverUrl;

}
