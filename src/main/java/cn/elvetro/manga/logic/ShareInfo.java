/*
 * Parses share parameters from JSON. Empty text or malformed JSON gives null, and missing text
 * fields default to empty strings.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareInfo {
	public int way;
	public String title;
	public String text;
	public String image;
	public String url;

	public static ShareInfo parse(String text) {
		ShareInfo shareInfo = null;
		if (!TextUtils.isEmpty(text)) {
			shareInfo = new ShareInfo();
			try {
				JSONObject json = new JSONObject(text);
				// A missing way defaults to (1 << 6) - 1 = 63, with all six low bits set.
				shareInfo.way = JsonUtil.optInt(json, "way", ((1 << 6)-1));
				shareInfo.title = JsonUtil.optString(json, "title", "");
				shareInfo.text = JsonUtil.optString(json, "text", "");
				shareInfo.image = JsonUtil.optString(json, "image", "");
				shareInfo.url = JsonUtil.optString(json, "url", "");
			} catch (JSONException e) {
				shareInfo = null;
			}
		}
		return shareInfo;
	}
}
