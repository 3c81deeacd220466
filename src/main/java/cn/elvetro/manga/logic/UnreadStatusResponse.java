/*
 * Turns the notify reply text into one response object, filling each field from its key with a
 * fallback when the key is absent. Four nested parts are built by hand: app_upinfo into MangaItem
 * entries, art_msg into ArticleMessage entries, cp into PackageHash entries (the type
 * reportChannelPackages takes) and an optional splash object. sys_msg is kept as an unparsed
 * JSONArray. A JSONException anywhere is swallowed.
 */
package cn.elvetro.manga.logic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.md.db.buka.ArticleMessage;
import cn.elvetro.manga.md.model.SplashInfo;
import cn.elvetro.manga.util.JsonUtil;

/**
 * Reply of func_notify2: unread counts, polling interval, update flags and pushed notices.
 */
public class UnreadStatusResponse extends BaseResponse {
	public int interval;
	public int retTip;
	public int artFollowUnread;
	public int artPostLocked;
	public String artPostMsg = "";
	public int replyUnread;
	public int subReplyUnread;
	public int replyLastTime;
	public int topicLikesUnread;
	public int topicLikesLastTime;
	public int followerCount;
	public MangaItem[] appUpInfo;
	public ArticleMessage[] articleMessages;
	public SplashInfo splash;
	public long gameCenterLastUpdate;
	public boolean gameCenterNew;
	public long goodsListLastUpdate;
	public boolean goodsListNew;
	public boolean sgtEnabled;
	public int ticketNum;
	public int ticketDays;
	public int vipDays;
	public PackageHash[] cpList;
	public JSONArray notifications;

	public static UnreadStatusResponse parse(String jsonData) {
		UnreadStatusResponse response = null;
		try {
			JSONObject obj = new JSONObject(jsonData);
			response = new UnreadStatusResponse();
			// The ret and ret_tip fallbacks are -1 and 3, not 0, so a reply without those keys is
			// told apart from one that sends 0.
			response.code = JsonUtil.optInt(obj, "ret", -1);
			response.message = JsonUtil.optString(obj, "msg", "");
			response.interval = JsonUtil.optInt(obj, "interval", 0);
			response.retTip = JsonUtil.optInt(obj, "ret_tip", 3);
			response.artFollowUnread = JsonUtil.optInt(obj, "art_follow_unread", 0);
			response.artPostLocked = JsonUtil.optInt(obj, "art_post_locked", 0);
			response.artPostMsg = JsonUtil.optString(obj, "art_post_msg", "");
			response.replyUnread = JsonUtil.optInt(obj, "reply_unread", 0);
			response.subReplyUnread = JsonUtil.optInt(obj, "subreply_unread", 0);
			response.replyLastTime = JsonUtil.optInt(obj, "reply_lasttime", 0);
			response.topicLikesUnread = JsonUtil.optInt(obj, "likes_unread", 0);
			response.topicLikesLastTime = JsonUtil.optInt(obj, "likes_lasttime", 0);
			response.followerCount = JsonUtil.optInt(obj, "follower_count", 0);
			response.gameCenterLastUpdate = JsonUtil.optLong(obj, "gc_v", 0);
			// These flags arrive as integers and any nonzero value counts as true, so gc_new 2
			// gives true.
			response.gameCenterNew = JsonUtil.optInt(obj, "gc_new", 0) != 0;
			response.goodsListLastUpdate = JsonUtil.optLong(obj, "gl_v", 0);
			response.goodsListNew = JsonUtil.optInt(obj, "gl_new", 0) != 0;
			response.sgtEnabled = JsonUtil.optInt(obj, "sgt", 0) != 0;
			response.ticketNum = JsonUtil.optInt(obj, "ticket_num", 0);
			response.ticketDays = JsonUtil.optInt(obj, "ticket_days", 0);
			response.vipDays = JsonUtil.optInt(obj, "vip_days", 0);
			response.notifications = JsonUtil.optJSONArray(obj, "sys_msg");

			JSONArray apps = JsonUtil.optJSONArray(obj, "app_upinfo");
			if (apps != null) {
				// The array is sized to the JSON length and filled by index. When app_upinfo is
				// absent, appUpInfo stays null rather than empty, and the same holds for
				// articleMessages, cpList and splash.
				response.appUpInfo = new MangaItem[apps.length()];
				for (int i = 0; i < apps.length(); i++) {
					JSONObject o = apps.getJSONObject(i);
					MangaItem app = new MangaItem();
					app.id = JsonUtil.optInt(o, "appid", 0);
					app.title = JsonUtil.optString(o, "title", "");
					// MangaItem fields are reused for app data: the package name goes into cover
					// and the version into count.
					app.cover = JsonUtil.optString(o, "package", "");
					app.count = JsonUtil.optInt(o, "ver", 0);
					response.appUpInfo[i] = app;
				}
			}
			JSONArray msgs = JsonUtil.optJSONArray(obj, "art_msg");
			if (msgs != null) {
				response.articleMessages = new ArticleMessage[msgs.length()];
				for (int i = 0; i < msgs.length(); i++) {
					// getJSONObject throws if an element isn't an object. The catch then leaves
					// this array with null slots from that index on, and skips every part parsed
					// after it.
					JSONObject o = msgs.getJSONObject(i);
					response.articleMessages[i] = new ArticleMessage(null, 0,
							JsonUtil.optInt(o, "aid", 0), JsonUtil.optInt(o, "type", 0),
							JsonUtil.optString(o, "title", ""), JsonUtil.optInt(o, "count", 0),
							JsonUtil.optLong(o, "update", 0), true);
				}
			}
			JSONArray cps = JsonUtil.optJSONArray(obj, "cp");
			if (cps != null) {
				response.cpList = new PackageHash[cps.length()];
				for (int i = 0; i < cps.length(); i++) {
					JSONObject o = cps.getJSONObject(i);
					PackageHash entry = new PackageHash();
					entry.id = JsonUtil.optInt(o, "id", 0);
					// Each md5 is later matched case-insensitively against the MD5 of "cp" plus an
					// installed package name. A missing md5 gives "", which matches no hash.
					entry.md5 = JsonUtil.optString(o, "md5", "");
					response.cpList[i] = entry;
				}
			}
			JSONObject s = JsonUtil.optJSONObject(obj, "splash");
			if (s != null) {
				SplashInfo splash = new SplashInfo();
				splash.id = JsonUtil.optInt(s, "id", 0);
				splash.startTime = JsonUtil.optLong(s, "starttime", 0);
				splash.endTime = JsonUtil.optLong(s, "endtime", 0);
				// Splash duration falls back to 1, while the other splash numbers fall back to 0.
				splash.duration = JsonUtil.optInt(s, "duration", 1);
				splash.picUrl = JsonUtil.optString(s, "picurl", "");
				splash.ctrlType = JsonUtil.optInt(s, "ctrltype", 0);
				splash.ctrlParam = JsonUtil.optString(s, "ctrlparam", "");
				splash.canBeSkipped = JsonUtil.optInt(s, "canbeskipped", 0) != 0;
				splash.hideAppLogo = JsonUtil.optInt(s, "hideapplogo", 0) != 0;
				splash.redisplayInterval = JsonUtil.optInt(s, "redisplayinterval", 0);
				response.splash = splash;
			}
		} catch (JSONException e) {
		}
		// The result is null only when the outer JSONObject can't be built. Once it exists, the
		// object is returned even if a later step threw.
		return response;
	}
}
