package cn.elvetro.manga.md.model.post;

/**
 * One entry of a reply list (func_discuss getreplyme / getmyreply), as PostList.parse fills it.
 */
public class PostItem {
	public int parentId;
	public int floor;
	public int id;
	public int userId;
	public String userName;
	public String avatarUrl;
	public String vip;
	public String time;
	public String content;
	public String title;
	public String verifiedText;
	public int vipType;
	public String vipTitle;
	public String[] thumbs;
	public String pendantUrl;
	public PostTopic topic;
	public PostReply quote;
}
