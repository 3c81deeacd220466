package cn.elvetro.manga.logic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

/**
 * Reply of func_userfavorlist2: the user's favourites on the server and whether local ones the
 * server lacks may be dropped.
 */
public class ItemListResponse extends BaseResponse {
	public UserMangaRecord[] items;
	public boolean canDelete;

	/**
	 * Null when the text is not a JSON object; items stays null without an "items" array.
	 */
	public static ItemListResponse parse(String jsonData) {
		try {
			JSONObject obj = new JSONObject(jsonData);
			ItemListResponse response = new ItemListResponse();
			response.code = JsonUtil.optInt(obj, "ret", -1);
			response.message = JsonUtil.optString(obj, "msg", "");
			response.canDelete = JsonUtil.optInt(obj, "canbedelete", 0) == 1;
			JSONArray items = JsonUtil.optJSONArray(obj, "items");
			if (items != null) {
				response.items = new UserMangaRecord[items.length()];
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					UserMangaRecord record = new UserMangaRecord();
					record.mangaId = JsonUtil.optInt(item, "mid", 0);
					record.chapterId = JsonUtil.optInt(item, "cid", 0);
					record.mangaName = JsonUtil.optString(item, "pname", "");
					record.pic = JsonUtil.optInt(item, "pic", 0);
					record.operTime = JsonUtil.optString(item, "opertime", "");
					response.items[i] = record;
				}
			}
			return response;
		} catch (JSONException e) {
			return null;
		}
	}
}
