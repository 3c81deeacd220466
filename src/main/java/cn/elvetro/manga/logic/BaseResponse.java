/*
 * Holds the ret code and msg text that the other server replies also fill, in the same way, from
 * their JSON.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

public class BaseResponse {
	public int code = 0;
	public String message = "";

	/**
	 * Null, empty or malformed input gives null.
	 */
	public static BaseResponse parse(String jsonStr) {
		BaseResponse response = null;
		if (TextUtils.isEmpty(jsonStr)) {
			return response;
		}
		try {
			response = new BaseResponse();
			JSONObject obj = new JSONObject(jsonStr);
			// {
			// “ret”: 0,
			// “msg”: “”
			// }
			response.code = JsonUtil.optInt(obj, "ret", -1);
			response.message = JsonUtil.optString(obj, "msg", "");
		} catch (JSONException e) {
			// The response was created before parsing, so it is dropped here; callers get null,
			// never a half-read reply.
			response = null;
		}
		return response;
	}
}
