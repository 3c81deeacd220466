package cn.elvetro.manga.logic;

/**
 * Plain data holder whose fields are set and read directly by callers.
 */
public class GoodsItem {
	public String title;
	public String subtitle;
	public String imageUrl;
	public String linkUrl;
	public int flags;
	public int level;
	public int sortOrder;
}
