/*
 * A plain holder for a page of manga results and its paging counts.
 */
package cn.elvetro.manga.logic;

public class MangaListResponse extends BaseResponse {
	public MangaInfo[] mangas;
	public boolean hasMore;
	public int total;
	public int pageCount;
}
