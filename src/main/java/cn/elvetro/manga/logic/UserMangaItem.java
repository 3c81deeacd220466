package cn.elvetro.manga.logic;

/**
 * One manga of the tablet "my manga" grids (favourites, history), built from a history row.
 */
public class UserMangaItem {
	public int mangaId;
	public int status;
	/** The read chapter's id, which also encodes its unit (chapter or volume). */
	public int chapterType;
	/** The read chapter's title, formatted with its unit. */
	public String readChapterName;
	public String name;
	public String author;
	public String logoUrl;
	public boolean upFlag;

	public UserMangaItem(int mangaId, int status, int chapterType, String readChapterName, String name,
			String author, String logoUrl, boolean upFlag) {
		this.mangaId = mangaId;
		this.status = status;
		this.chapterType = chapterType;
		this.readChapterName = readChapterName;
		this.name = name;
		this.author = author;
		this.logoUrl = logoUrl;
		this.upFlag = upFlag;
	}
}
