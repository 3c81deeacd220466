package cn.elvetro.manga.logic;

/**
 * An exhibition found by search; it stands in the result list beside the manga (origin 2).
 */
public class ComicShowSearchInfo extends MangaInfo {
	public int classId;
	public int goodsId;
	public int status;
	public String startTime = "";
}
