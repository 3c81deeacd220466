/*
 * Turns the JSON reply for one comment into a CommentDetailResponse that holds a single Comment.
 * parse reads the result code and message, then copies the fields of the first "ctt" entry into a
 * new Comment, building thumbnail URLs and ImageInfo objects from their arrays. Any JSONException
 * during this walk makes parse return null, never a partial response.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.md.model.ImageInfo;
import cn.elvetro.manga.util.FileNameUtil;
import cn.elvetro.manga.util.JsonUtil;

public class CommentDetailResponse extends BaseResponse {
	/**
	 * Null when the reply has no "ctt" entry, even though code and message are set.
	 */
	public Comment comment;

	/**
	 * 解析回应数据
	 */
	public static CommentDetailResponse parse(String json_str) {

		if (!TextUtils.isEmpty(json_str)) {
			CommentDetailResponse response = new CommentDetailResponse();
			try {
				JSONObject jsonObj = new JSONObject(json_str);
				// A missing "ret" gives -1 and a missing "msg" an empty string, so both are always
				// set once the text parses.
				response.code = JsonUtil.optInt(jsonObj, "ret", -1);
				response.message = JsonUtil.optString(jsonObj, "msg", "");
				if (jsonObj.has("ctt")) {

					// getJSONArray throws when "ctt" holds something other than an array, which
					// nulls the whole response.
					JSONArray commentArray = jsonObj.getJSONArray("ctt");

					// Only the first entry of "ctt" is used. An empty array or a missing key
					// leaves comment null.
					if (commentArray.length() > 0) {
						JSONObject item = commentArray.getJSONObject(0);
						response.comment = new Comment();
						// Each key falls back to 0 or an empty string, so a sparse entry still
						// yields a full Comment.
						response.comment.parentId = JsonUtil.optInt(item, "parent", 0);
						response.comment.disId = JsonUtil.optInt(item, "disid", 0);
						response.comment.replyDisId = JsonUtil.optInt(item, "r_disid", 0);
						response.comment.replyUserId = JsonUtil.optInt(item, "r_userid", 0);
						response.comment.floor = JsonUtil.optInt(item, "floor", 0);
						response.comment.replyFloor = JsonUtil.optInt(item, "r_floor", 0);
						response.comment.userId = JsonUtil.optInt(item, "userid", 0);
						response.comment.time = JsonUtil.optString(item, "t", "");
						response.comment.status = JsonUtil.optInt(item, "s", 0);
						response.comment.text = JsonUtil.optString(item, "text", "");
						response.comment.unreadCount = JsonUtil.optInt(item, "unread", 0);
						response.comment.versionCode = JsonUtil.optInt(item, "ver", 0);
						response.comment.userStatus = JsonUtil.optInt(item, "ustatus", 0);
						response.comment.userName = JsonUtil.optString(item, "name", "");
						response.comment.headUrl = JsonUtil.optString(item, "head", "");
						response.comment.gender = JsonUtil.optInt(item, "gender", 0);
						response.comment.versionTag = JsonUtil.optString(item, "v", "");
						response.comment.vipStatus = JsonUtil.optInt(item, "vip_status", 0);
						// vipActor and vipPendant are set to "" here, while a Comment built
						// elsewhere leaves them null.
						response.comment.vipActor = JsonUtil.optString(item, "actor", "");

						// Without a "thumbnails" key the array stays null, while an empty JSON
						// array gives a zero-length array; callers must handle both cases.
						JSONArray thumbnails = JsonUtil.optJSONArray(item, "thumbnails");
						if (thumbnails != null) {
							int length = thumbnails.length();
							response.comment.thumbnails = new String[length];
							for (int j = 0; j < length; j++) {
								JSONObject jsonObj3 = thumbnails.getJSONObject(j);
								// Only an exact 1 marks webp, which swaps the URL extension for
								// "webp"; other values keep the URL unchanged.
								boolean webp = JsonUtil.optInt(jsonObj3, "webp", 0) == 1;
								String tn = JsonUtil.optString(jsonObj3, "url", "");
								response.comment.thumbnails[j] = webp ? FileNameUtil.replaceExtension(tn, "webp") : tn;
							}
						}

						JSONArray images = JsonUtil.optJSONArray(item, "images");
						if (images != null) {
							int length = images.length();
							response.comment.images = new ImageInfo[length];

							for (int j = 0; j < length; j++) {
								// A non-object entry throws and discards the whole response,
								// including fields already set.
								JSONObject jsonObj2 = images.getJSONObject(j);
								response.comment.images[j] = ImageInfo.parse(jsonObj2);
							}
						}

						response.comment.vipPendant = JsonUtil.optString(item, "vip_pendant", "");
					}
				}
			} catch (JSONException e) {
				// The partly filled response is dropped, so callers get either a complete parse or
				// null.
				response = null;
			}
			return response;
		}
		return null;
	}

}
