package cn.elvetro.manga.logic;

/**
 * One loaded page of a server list, as the list views read it: count is the result code (0 ok),
 * rank the number of rows the page brought, selected whether more pages follow, title the
 * server's message.
 */
public class PageInfo {
	public int count;
	public int rank;
	public boolean selected;
	public String title;
}
