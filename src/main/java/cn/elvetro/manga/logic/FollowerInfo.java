package cn.elvetro.manga.logic;

/**
 * One user of a following or followers list (UserListResult).
 */
public class FollowerInfo {
	public int uid;
	public String avatar = "";
	public String name = "";
	public String version = "";
	public int mask;
	public int gender;
	public int followers;
	public int following;
	public int favorites;
	public int favoriteCount;
	public int followed;
	public int articles;
}
