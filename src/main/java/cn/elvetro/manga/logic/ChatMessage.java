/*
 * Turns one message JSON object into a flat ChatMessage, each field falling back to zero, empty
 * text or null when its key is absent, then copies those fields into a Comment for display.
 * fromJson fills everything except content, which stays empty unless a caller sets it before
 * toFeedItem copies it as formattedText. Equality and hashing use disId alone, so messages with
 * the same id count as duplicates in sets and maps.
 */
package cn.elvetro.manga.logic;

import cn.elvetro.manga.md.model.ImageInfo;
import cn.elvetro.manga.util.FileNameUtil;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMessage {

	public int disId = 0;
	public int relatedDisId = 0;
	public int userId = 0;
	public int gender = 0;
	public String name = "";
	public String headUrl = "";
	public String text = "";
	public int replyCount = 0;
	public String timeInText = "";
	public int unreadCount = 0;
	public String mangaName = "";
	public int mangaId = 0;
	public String versionTag = "";
	public boolean isTop = false;
	public int versionCode = 0;
	public CharSequence content = "";
	public int likeCount = 0;
	public int unlikeCount = 0;
	public int vipStatus = 0;
	public String actor;
	public String[] thumbnails;
	public ImageInfo[] images;
	public String vipPendant;

	public static ChatMessage fromJson(JSONObject object) {
		ChatMessage message = new ChatMessage();
		message.disId = JsonUtil.optInt(object, "disid", 0);
		message.userId = JsonUtil.optInt(object, "userid", 0);
		message.replyCount = JsonUtil.optInt(object, "rc", 0);
		message.gender = JsonUtil.optInt(object, "gender", 0);
		message.name = JsonUtil.optString(object, "name", "");
		message.text = JsonUtil.optString(object, "text", "");
		message.timeInText = JsonUtil.optString(object, "timeintext", "");
		message.headUrl = JsonUtil.optString(object, "head", "");
		message.unreadCount = JsonUtil.optInt(object, "unread", 0);
		message.mangaName = JsonUtil.optString(object, "mname", "");
		message.mangaId = JsonUtil.optInt(object, "mid", 0);
		message.versionTag = JsonUtil.optString(object, "v", "");
		// Only the exact value 1 marks a pinned message; 0, 2 or a missing key all give false.
		message.isTop = JsonUtil.optInt(object, "top", 0) == 1;
		message.versionCode = JsonUtil.optInt(object, "ver", 0);
		message.relatedDisId = JsonUtil.optInt(object, "r_disid", 0);
		message.vipStatus = JsonUtil.optInt(object, "vip_status", 0);
		message.actor = JsonUtil.optString(object, "actor", "");
		message.likeCount = JsonUtil.optInt(object, "lc", 0);
		message.unlikeCount = JsonUtil.optInt(object, "unlc", 0);

		// 解析缩略图数组
		JSONArray thumbnailsArray = JsonUtil.optJSONArray(object, "thumbnails");
		// When the key is absent the array stays null rather than empty, so readers must check for
		// null; the same holds for images below.
		if (thumbnailsArray != null) {
			int length = thumbnailsArray.length();
			message.thumbnails = new String[length];
			for (int i = 0; i < length; i++) {
				JSONObject thumbnailObj = JsonUtil.optJSONObject(thumbnailsArray, i);
				// A thumbnail with webp set to 1 has its URL passed through
				// FileNameUtil.replaceExtension with webp; any other value keeps the URL as given.
				boolean isWebp = JsonUtil.optInt(thumbnailObj, "webp", 0) == 1;
				String url = JsonUtil.optString(thumbnailObj, "url", "");
				message.thumbnails[i] = isWebp ? FileNameUtil.replaceExtension(url, "webp") : url;
			}
		}

		// 解析图片数组
		JSONArray imagesArray = JsonUtil.optJSONArray(object, "images");
		if (imagesArray != null) {
			int length = imagesArray.length();
			message.images = new ImageInfo[length];
			for (int i = 0; i < length; i++) {
				JSONObject imageObj = JsonUtil.optJSONObject(imagesArray, i);
				// Each element goes to ImageInfo.parse at the same index, so images[i] matches the
				// i-th JSON entry.
				message.images[i] = ImageInfo.parse(imageObj);
			}
		}

		// 解析VIP挂件
		message.vipPendant = JsonUtil.optString(object, "vip_pendant", "");
		return message;
	}

	/**
	 * 将聊天消息转换为评论项
	 *
	 * @param type    类型
	 * @param message 聊天消息
	 * @return 评论项
	 */
	public static Comment toFeedItem(int type, ChatMessage message) {
		// The thumbnail and image arrays are assigned by reference, so the Comment and the message
		// share the same array objects.
		Comment comment = new Comment();
		comment.type = type;
		comment.disId = message.disId;             // 评论ID
		comment.replyDisId = message.relatedDisId;   // 父评论ID
		comment.userId = message.userId;           // 用户ID
		comment.time = message.timeInText;       // 评论时间文本
		comment.text = message.text;               // 评论内容文本
		comment.unreadCount = message.unreadCount;           // 未读数
		comment.versionCode = message.versionCode;                 // 评论版本
		comment.userName = message.name;               // 用户名称
		comment.headUrl = message.headUrl;               // 头像URL
		comment.gender = message.gender;           // 用户性别
		comment.versionTag = message.versionTag;
		comment.formattedText = message.content;
		comment.vipStatus = message.vipStatus;     // VIP状态
		comment.vipActor = message.actor;
		comment.thumbnails = message.thumbnails;   // 缩略图数组
		comment.images = message.images;           // 图片数组
		comment.vipPendant = message.vipPendant;   // VIP挂件
		return comment;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof ChatMessage)) {
			return false;
		}
		// Two messages with disId 0, for example both parsed from objects lacking disid, compare
		// equal.
		return ((ChatMessage) o).disId == this.disId;
	}

	@Override
	public int hashCode() {
		// Returns disId itself, matching equals, which compares nothing else.
		return disId;
	}
}
