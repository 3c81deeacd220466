/*
 * Parses a comment-page JSON reply into two Comment arrays and a paging flag. parseComments
 * returns null only for empty input. Otherwise it creates the response first and fills ret and msg
 * with fallbacks. It then reads the ctt entries with the full set of comment fields, and the
 * discuss entries with a smaller set that includes the work name. A JSONException is swallowed, so
 * the caller receives whatever was filled before the failure.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

public class CommentResponse extends BaseResponse {
	/**
	 * Filled from ctt, and null when the reply has no ctt key.
	 */
	public Comment[] comments;
	public boolean hasNext;
	/**
	 * Filled from discuss. These entries carry only parent, id, text, work name and time.
	 */
	public Comment[] discussions;

	public static CommentResponse parseComments(String jsonStr) {
		CommentResponse response = null;
		if (TextUtils.isEmpty(jsonStr)) {
			return response;
		}
		// Created before the try block, so a parse failure still returns this object rather than
		// null.
		response = new CommentResponse();
		try {

			JSONObject obj = new JSONObject(jsonStr);
			// A missing ret falls back to 0 here instead of throwing.
			response.code = JsonUtil.optInt(obj, "ret", 0);
			response.message = JsonUtil.optString(obj, "msg", "");
			if (obj.has("ctt")) {
				JSONArray cttArray = obj.getJSONArray("ctt");
				int count = cttArray.length();
				response.comments = new Comment[count];
				for (int i = 0; i < count; i++) {
					JSONObject cttObj = cttArray.getJSONObject(i);
					Comment comment = new Comment();
					comment.parentId = JsonUtil.optInt(cttObj, "parent", 0);
					comment.disId = JsonUtil.optInt(cttObj, "disid", 0);
					comment.replyDisId = JsonUtil.optInt(cttObj, "r_disid", 0);
					comment.replyUserId = JsonUtil
							.optInt(cttObj, "r_userid", 0);
					comment.userId = JsonUtil.optInt(cttObj, "userid", 0);
					comment.time = JsonUtil.optString(cttObj,
							"timeintext", "");
					comment.vipStatus = JsonUtil.optInt(cttObj, "s", 0);
					comment.text = JsonUtil.optString(cttObj, "text", "");
					comment.unreadCount = JsonUtil.optInt(cttObj, "unread", 0);
					comment.versionCode = JsonUtil.optInt(cttObj, "ver", 0);
					comment.userStatus = JsonUtil.optInt(cttObj, "ustatus", 0);
					comment.userName = JsonUtil.optString(cttObj, "name", "");
					comment.headUrl = JsonUtil.optString(cttObj, "head", "");
					comment.gender = JsonUtil.optInt(cttObj, "gender", 0);
					comment.versionTag = JsonUtil.optString(cttObj, "v", "");
					comment.locked = JsonUtil.optBoolean(cttObj, "locked",
							false);
					comment.lockedMessage = JsonUtil.optString(cttObj,
							"lockedmsg", "");
					response.comments[i] = comment;
				}
			}

			if (obj.has("discuss")) {
				JSONArray cttArray = obj.getJSONArray("discuss");
				int count = cttArray.length();
				response.discussions = new Comment[count];
				for (int i = 0; i < count; i++) {
					JSONObject cttObj = cttArray.getJSONObject(i);
                    Comment comment = new Comment();
                    comment.parentId = JsonUtil.optInt(cttObj, "parent", 0);// 父评论id
                    comment.disId = JsonUtil.optInt(cttObj, "disid", 0);// 评论id
                    comment.text = JsonUtil.optString(cttObj, "text", "");// 内容
                    comment.mangaName = JsonUtil.optString(cttObj, "mname", "");// 作品名称
                    // The time comes from the key t here, not from timeintext as in the ctt
                    // entries.
                    comment.time = JsonUtil.optString(cttObj, "t", "");
					response.discussions[i] = comment;
				}
			}

			// Only the value 1 means another page exists. This line runs last, so a failure in
			// either array loop leaves hasNext false.
			response.hasNext = JsonUtil.optInt(obj, "hasnext", 0) == 1;

		} catch (JSONException e) {
		}

		return response;
	}
}
