package cn.elvetro.manga.ui;

/**
 * One cell of ViewNetMangaGrid: the manga or goods it opens, the texts it shows, and its type
 * (0 manga, 1 outside resource, 2 goods, 3 recently read) with the item it came from.
 */
public class GridItem {
	public int id;
	public String url;
	public String title;
	public String desc;
	public String badge;
	public String logo;
	public int type;
	public Object data;

	public GridItem(int id, String url, String title, String desc, String badge, String logo, int type, Object data) {
		this.id = id;
		this.url = url;
		this.title = title;
		this.desc = desc;
		this.badge = badge;
		this.logo = logo;
		this.type = type;
		this.data = data;
	}
}
