/*
 * Parses JSON into a title, manga id, post id, and the discussion and user ids under r_disid and
 * r_userid. Missing keys default to 0 or an empty string. Empty text or malformed JSON returns
 * null.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyInfo {
	public String title;
	public int mangaId;
	public int postId;
	public int replyDiscussId;
	public int replyUserId;

	public static ReplyInfo parse(String text) {
		ReplyInfo repInfo = null;
		if (!TextUtils.isEmpty(text)) {
			repInfo = new ReplyInfo();
			try {
				JSONObject json = new JSONObject(text);
				repInfo.mangaId = JsonUtil.optInt(json, "mid", 0);
				repInfo.postId = JsonUtil.optInt(json, "pid", 0);
				repInfo.replyDiscussId = JsonUtil.optInt(json, "r_disid", 0);
				repInfo.replyUserId = JsonUtil.optInt(json, "r_userid", 0);
				repInfo.title = JsonUtil.optString(json, "title", "");
			} catch (JSONException e) {
				repInfo = null;
			}
		}
		return repInfo;
	}
}
