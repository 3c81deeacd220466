package cn.elvetro.manga.logic;

/**
 * Plain data holder for a named manga list and its entries.
 */
public class MangaListData {
	public String name;
	public String url;
	public int count;
	public MangaInfo[] mangas;
	public String description;
}
