package cn.elvetro.manga.logic;

/**
 * One manga of a bookshelf reply (func_getsimpleinfo), as Bookshelf.parse fills it: logoDir is
 * the logo folder with a trailing slash, logo the plain logo, cid/pic/pname the reading position.
 */
public class BookshelfItem {
	public int mid;
	public String name = "";
	public String author = "";
	public String logo = "";
	public String logoDir = "";
	public String lastUp = "";
	public String lastUpTime = "";
	public String operTime = "";
	public String fcText = "";
	public int upNo;
	public int lastChap;
	public int rate;
	public int readMode2;
	public int cid;
	public int pic;
	public String pname = "";
	public int type;
	public boolean invalid;
}
