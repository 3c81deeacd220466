package cn.elvetro.manga.logic;

import cn.elvetro.manga.md.model.ImageInfo;

/**
 * One comment or discussion row, filled by CommentResponse, CommentDetailResponse and
 * ChatMessage.toFeedItem; each fills its own subset and the rest keep their defaults.
 */
public class Comment {
	public int type;
	public int disId;
	public int parentId;
	public int replyDisId;
	public int replyUserId;
	public int floor;
	public int replyFloor;
	public int userId;
	public String userName = "";
	public String headUrl = "";
	public int gender;
	public String text = "";
	public CharSequence formattedText = "";
	public String time = "";
	public String mangaName = "";
	public int unreadCount;
	public int versionCode;
	public String versionTag = "";
	public int status;
	public int userStatus;
	public int vipStatus;
	public String vipActor;
	public String vipPendant;
	public boolean locked;
	public String lockedMessage = "";
	public String[] thumbnails;
	public ImageInfo[] images;
	/** The tag a list puts on the row's avatar view, to match the loaded head to the row. */
	public String avatarTag;
}
