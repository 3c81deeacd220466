/*
 * Turns a chapter-status JSON string into a ChapterStatusResponse, reading ret, days_remaining,
 * last_chap and msg through JsonUtil, each with its own default.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class ChapterStatusResponse extends BaseResponse implements Serializable {
	public int daysRemaining = -1;// 剩余天数
	public int lastChap;// 最后章节id

	public static ChapterStatusResponse parse(String json_str) {
		// A null or empty string gives null, unlike malformed JSON, which still gives a response.
		if (TextUtils.isEmpty(json_str)) {
			return null;
		}
		ChapterStatusResponse response = new ChapterStatusResponse();
		try {
			JSONObject jsonObj = new JSONObject(json_str);
			response.code = JsonUtil.optInt(jsonObj, "ret", -1);
			response.daysRemaining = JsonUtil.optInt(jsonObj, "days_remaining", -1);
			response.lastChap = JsonUtil.optInt(jsonObj, "last_chap", 0);
			response.message = JsonUtil.optString(jsonObj, "msg", "");

		} catch (JSONException e) {
			// On malformed JSON the stack trace is printed and the response is still returned,
			// with its fields at their initial values.
			ThrowableExtension.printStackTrace(e);
		}

		return response;
	}
}
