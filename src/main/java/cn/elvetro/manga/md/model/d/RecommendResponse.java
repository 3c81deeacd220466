/*
 * Parses a recommendation reply into comics from "items" and exhibitions from "exhibition", along
 * with the status, hasnext and recom flags. Empty input or any JSONException returns null,
 * discarding whichever list was already built.
 */
package cn.elvetro.manga.md.model.d;

import android.text.TextUtils;

import cn.elvetro.manga.util.JsonUtil;
import cn.elvetro.manga.logic.BaseResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendResponse extends BaseResponse {
	public ComicItem[] comics;
	public Exhibition[] exhibitions;
	public boolean hasNext;
	public boolean isRecommend;

	public static RecommendResponse parse(String jsonResult) {
		RecommendResponse response = null;

		if (TextUtils.isEmpty(jsonResult)) {
			return response;
		}

		response = new RecommendResponse();

		JSONObject obj;
		try {
			obj = new JSONObject(jsonResult);

			response.code = JsonUtil.optInt(obj, "ret", -1);
			response.message = JsonUtil.optString(obj, "msg", "");
			response.hasNext = JsonUtil.optInt(obj, "hasnext", 0) == 1;
			// isRecommend is true only when "recom" equals exactly 1.
			response.isRecommend = (JsonUtil.optInt(obj, "recom", 0) == 1);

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
			// This list is optional and read separately, so a reply can have comics filled and
			// exhibitions null. A malformed entry here still nulls the whole response.
			JSONArray exhibitionList = JsonUtil.optJSONArray(obj, "exhibition");
			if (exhibitionList != null) {
				int exhibitionCount = exhibitionList.length();
				response.exhibitions = new Exhibition[exhibitionCount];
				for (int i = 0; i < exhibitionCount; i++) {
					JSONObject exhibitionObj = exhibitionList.getJSONObject(i);
					Exhibition exhibition = new Exhibition(exhibitionObj);
					response.exhibitions[i] = exhibition;
				}
			}
		} catch (JSONException e) {
			response = null;
		}

		return response;
	}
}
