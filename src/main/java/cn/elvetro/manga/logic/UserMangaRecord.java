package cn.elvetro.manga.logic;

/**
 * One manga of the server's favourite list: the chapter read, its name, the page and the time.
 */
public class UserMangaRecord {
	public int mangaId;
	public int chapterId;
	public String mangaName = "";
	public int pic;
	public String operTime = "";
}
