package cn.elvetro.manga.logic;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

/**
 * The reply to a posted comment: the result code and message, plus whether the client may offer
 * to send it again ("retry" = 1).
 */
public class PostCommentResponse extends BaseResponse {
	public String message2 = "";
	public boolean retry;

	/**
	 * Null or empty input gives null; malformed JSON gives code -1.
	 */
	public static PostCommentResponse parse(String jsonStr) {
		if (TextUtils.isEmpty(jsonStr)) {
			return null;
		}
		PostCommentResponse response = new PostCommentResponse();
		try {
			JSONObject obj = new JSONObject(jsonStr);
			response.code = JsonUtil.optInt(obj, "ret", -1);
			response.message = JsonUtil.optString(obj, "msg", "");
			response.message2 = response.message;
			response.retry = JsonUtil.optInt(obj, "retry", 0) == 1;
		} catch (JSONException e) {
			response.code = -1;
		}
		return response;
	}
}
