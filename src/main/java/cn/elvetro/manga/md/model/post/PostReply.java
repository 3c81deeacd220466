package cn.elvetro.manga.md.model.post;

/**
 * The comment a reply quotes.
 */
public class PostReply {
	public int id;
	public int floor;
	public int userId;
	public String userName;
	public String time;
	public String content;
	public String verifiedText;
	public int vipType;
	public String vipTitle;
	public String[] thumbs;
}
