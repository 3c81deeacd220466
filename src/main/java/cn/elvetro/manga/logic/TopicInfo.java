/*
 * Holds one topic as public mutable fields with no behavior. Every String field starts as "" so
 * readers get empty text rather than null, while thumbnails and images stay null until assigned.
 */
package cn.elvetro.manga.logic;

import cn.elvetro.manga.md.model.ImageInfo;

/**
 * A discussion topic of HomeResponse "topics".
 */
public class TopicInfo {
	public int disId;
	public int userId;
	public String time = "";
	public String lastTime = "";
	public int status;
	public String text = "";
	public int mid;
	public int replyCount;
	public int unreadCount;
	public int version;
	public int userStatus;
	public String userName = "";
	public String headUrl = "";
	public int gender;
	public String versionTag = "";
	public String timeInText = "";
	public int vipStatus;
	public String vipActor = "";
	public int likeCount;
	public int unlikeCount;
	public String[] thumbnails;
	public ImageInfo[] images;
}
