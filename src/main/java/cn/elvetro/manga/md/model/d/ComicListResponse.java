/*
 * Parses a comic list reply, reading the status from "ret" and "msg", the hasnext flag and a
 * ComicItem for each entry of "items". Empty input and any JSONException both produce null, so
 * callers cannot tell the two apart from the result.
 */
package cn.elvetro.manga.md.model.d;

import android.text.TextUtils;

import cn.elvetro.manga.util.JsonUtil;
import cn.elvetro.manga.logic.BaseResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComicListResponse extends BaseResponse {

	public ComicItem[] comics;
	public boolean hasNext;

	public static ComicListResponse parse(String jsonResult) {
		ComicListResponse response = null;

		if (TextUtils.isEmpty(jsonResult)) {
			return response;
		}

		response = new ComicListResponse();

		JSONObject obj;
		try {
			obj = new JSONObject(jsonResult);

			response.code = JsonUtil.optInt(obj, "ret", -1);
			response.message = JsonUtil.optString(obj, "msg", "");
			response.hasNext = (JsonUtil.optInt(obj, "hasnext", 0) == 1);

			// optJSONArray is used here, so a reply without "items" still succeeds and leaves
			// comics null.
			JSONArray comicList = JsonUtil.optJSONArray(obj, "items");
			if (comicList != null) {
				int itemCount = comicList.length();
				response.comics = new ComicItem[itemCount];
				for (int i = 0; i < itemCount; i++) {
					JSONObject comicObj = comicList.getJSONObject(i);
					ComicItem comic = new ComicItem(comicObj);
					response.comics[i] = comic;
				}
			}
		} catch (JSONException e) {
			// The whole response is dropped on any parse error, even when code and message were
			// already read.
			response = null;
		}

		return response;
	}
}
