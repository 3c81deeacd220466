/*
 * Parses a login JSON reply into a user id, user name, token and status message. parseLogin
 * returns null for null or empty input, for malformed JSON, and for a missing or non-numeric ret,
 * since ret is the only value read without a fallback.
 */
package cn.elvetro.manga.logic;

import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

public class LoginResponse extends BaseResponse {
	public String username;

	public int uid;

	public String token;

	public String statusMessage;

	public static LoginResponse parseLogin(String jsonStr) {
		LoginResponse response = null;
		if (jsonStr == null || jsonStr.equals(""))
			return response;
		try {
			response = new LoginResponse();
			JSONObject obj = new JSONObject(jsonStr);
			response.code = obj.getInt("ret");
			response.uid = JsonUtil.optInt(obj, "uid", 0);
			response.username = JsonUtil.optString(obj, "username", "");
			response.token = JsonUtil.optString(obj, "token", "");
			response.statusMessage = JsonUtil.optString(obj, "msg", "");
		} catch (JSONException e) {
			response = null;
		}
		return response;
	}
}
