package cn.elvetro.manga.logic;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

/**
 * Reply of func_article_analyze.
 */
public class AnalyzeResult extends BaseResponse2 {
	public static AnalyzeResult parse(String jsonData) {
		if (TextUtils.isEmpty(jsonData)) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(jsonData);
			AnalyzeResult result = new AnalyzeResult();
			result.code = JsonUtil.optInt(obj, "ret", -1);
			result.message = JsonUtil.optString(obj, "msg", "");
			return result;
		} catch (JSONException e) {
			return null;
		}
	}
}
