/*
 * Parses an app-list JSON reply into a title and an AppInfo array with one element per entry of
 * items. parseList returns null for null or empty input and for any JSONException, which includes
 * a missing ret or an items element that is not an object.
 */
package cn.elvetro.manga.logic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

public class AppListResponse extends BaseResponse {
	public String title;
	public AppInfo[] items;

	public static AppListResponse parseList(String jsonStr) {
		AppListResponse response = null;
		if (jsonStr == null || jsonStr.equals(""))
			return response;
		
		try {
			response = new AppListResponse();
			JSONObject obj = new JSONObject(jsonStr);
			response.code = obj.getInt("ret");
			response.title = JsonUtil.optString(obj, "title", "");
			if (obj.has("items")) {
				JSONArray appArray = obj.getJSONArray("items");
				// items stays null when the reply has no items key, and is a zero-length array
				// when items is empty.
				response.items = new AppInfo[appArray.length()];
				for (int i = 0; i < appArray.length(); ++i) {
					JSONObject appObj = appArray.getJSONObject(i);
					response.items[i] = new AppInfo();
					response.items[i].appId = JsonUtil.optInt(appObj, "appid",
							0);
					response.items[i].title = JsonUtil
							.optString(appObj, "name", "");
					response.items[i].logoUrl = JsonUtil.optString(appObj,
							"logo", "");
					response.items[i].downloadUrl = JsonUtil.optString(appObj,
							"downurl", "");
					response.items[i].bootParam = JsonUtil.optString(appObj,
							"bootparam", "");
					response.items[i].size = JsonUtil.optInt(appObj, "size", 0);

					response.items[i].text = JsonUtil.optString(appObj,
							"summary", "");

					// Keeps the whole raw entry as text next to the fields that were picked out of
					// it.
					response.items[i].json = appObj.toString();
				}
			}
		} catch (JSONException e) {
			response = null;
		}
		return response;
	}
}
