package cn.elvetro.manga.md.model.post;

/**
 * The topic a reply belongs to.
 */
public class PostTopic {
	public int userId;
	public String userName;
	public String time;
	public String content;
	public String verifiedText;
	public int vipType;
	public String vipTitle;
	public String[] thumbs;
}
