/*
 * Parses a reply carrying a status code, message and redirect URL from a JSON string.
 */
package cn.elvetro.manga.md.model;

import android.text.TextUtils;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RedirectResult extends BaseResponse {
	public String redirectUrl;
	
	public static RedirectResult parse(String jsonData) {
		RedirectResult result = null;
		// Null or empty input and malformed JSON both give null, so a non-null result has passed
		// every read below.
		if (!TextUtils.isEmpty(jsonData)) {
			try {
				result = new RedirectResult();
				JSONObject object = new JSONObject(jsonData);
				result.code = JsonUtil.optInt(object, "ret", -1);
				result.message = JsonUtil.optString(object, "msg", "");
				result.redirectUrl = JsonUtil.optString(object, "redirect_url", "");
			} catch (JSONException e) {
				result = null;
			}
		}
		return result;
	}
}
