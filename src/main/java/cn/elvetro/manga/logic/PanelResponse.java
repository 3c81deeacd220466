/*
 * Parses a panel reply: the code, message, name and paging flag, then the "head" and "items"
 * arrays. Both arrays share one item shape and go through parseItems. Any JSON error yields null
 * instead of a partial panel.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

/**
 * Reply of func_recomhome3: a topic panel with its header entries and a page of items.
 */
public class PanelResponse extends BaseResponse {
	/**
	 * One entry of head or items; each field falls back to "" or 0 when its key is absent, so no
	 * field is null after parsing.
	 */
	public static class PanelItem {
		public String title;
		public String text;
		public String logoUrl;
		public int ctrlType;
		public String ctrlParam;
		public int width;
		public int height;
	}

	public String panelName = "";
	public PanelItem[] head;
	public PanelItem[] items;
	public boolean hasNext;

	public static PanelResponse parse(String jsonData) {
		if (TextUtils.isEmpty(jsonData)) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(jsonData);
			PanelResponse response = new PanelResponse();
			response.code = JsonUtil.optInt(obj, "ret", -1);
			response.message = JsonUtil.optString(obj, "msg", "");
			response.panelName = JsonUtil.optString(obj, "name", "");
			// Any nonzero value, not only 1, sets hasNext.
			response.hasNext = JsonUtil.optInt(obj, "hasnext", 0) != 0;
			response.head = parseItems(JsonUtil.optJSONArray(obj, "head"));
			response.items = parseItems(JsonUtil.optJSONArray(obj, "items"));
			return response;
		} catch (JSONException e) {
			return null;
		}
	}

	private static PanelItem[] parseItems(JSONArray array) throws JSONException {
		// A missing array gives null rather than an empty array, so head and items each need a
		// null check.
		if (array == null) {
			return null;
		}
		PanelItem[] items = new PanelItem[array.length()];
		for (int i = 0; i < array.length(); i++) {
			// A non-object entry throws here, which makes parse return null for the whole reply.
			JSONObject o = array.getJSONObject(i);
			PanelItem item = new PanelItem();
			item.title = JsonUtil.optString(o, "title", "");
			item.text = JsonUtil.optString(o, "text", "");
			item.logoUrl = JsonUtil.optString(o, "logo", "");
			item.ctrlType = JsonUtil.optInt(o, "ctrltype", 0);
			item.ctrlParam = JsonUtil.optString(o, "ctrlparam", "");
			item.width = JsonUtil.optInt(o, "width", 0);
			item.height = JsonUtil.optInt(o, "height", 0);
			items[i] = item;
		}
		return items;
	}
}
