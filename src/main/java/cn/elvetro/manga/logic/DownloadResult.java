/*
 * Parses a download response into the "ret" code and one DownloadItem per element of the "down"
 * array. Unlike most of the other parsers here it does no empty-body check, and any JSONException,
 * including a missing "ret", yields null.
 */
package cn.elvetro.manga.logic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadResult extends BaseResponse {
	public static class DownloadItem {
		public int urlType;
		public int handle;
		public String url;
		public long crc;
		public int size;
	}

	public DownloadItem[] items;

	public static DownloadResult parse(String body) {
		DownloadResult rlt = new DownloadResult();

		try {
			JSONObject json = new JSONObject(body);
			rlt.code = json.getInt("ret");

			if (json.has("down")) {
				JSONArray downJson = json.getJSONArray("down");
				int len = downJson.length();
				rlt.items = new DownloadItem[len];
				JSONObject itemJson;
				for (int i = 0; i < len; i++) {
					rlt.items[i] = new DownloadItem();

					itemJson = downJson.getJSONObject(i);

					// Each field falls back to 0 or "" only when its key is absent. A key that is
					// present with a value of the wrong type throws and nulls the whole result.
					rlt.items[i].urlType = itemJson.has("urltype") ? itemJson
							.getInt("urltype") : 0;
					rlt.items[i].handle = itemJson.has("handle") ? itemJson
							.getInt("handle") : 0;
					rlt.items[i].url = itemJson.has("url") ? itemJson
							.getString("url") : "";
					rlt.items[i].crc = itemJson.has("fcrc") ? itemJson
							.getLong("fcrc") : 0;
					rlt.items[i].size = itemJson.has("fsize") ? itemJson
							.getInt("fsize") : 0;
				}
			}
		} catch (JSONException e) {
			rlt = null;
		}

		return rlt;
	}
}
