/*
 * Parses search suggestions in which each entry of items is itself a JSON array: its first string
 * becomes the key, and any further strings become values.
 */
package cn.elvetro.manga.logic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchTipsResponse extends BaseResponse {
	/**
	 * Item is a non-static inner class, so each instance is created through an enclosing response,
	 * as in response.new Item().
	 */
	public class Item {
		public String key;
		public List<String> values = null;
	}

	public Item[] items = null;
	public boolean hasNext = false;

	/**
	 * 解析回应数据
	 */
	public static SearchTipsResponse parse(String jsonData) {

		SearchTipsResponse response = new SearchTipsResponse();
		try {
			JSONObject jsonObj = new JSONObject(jsonData);

			if (jsonObj.has("hasnext")) {
				response.hasNext = (jsonObj.getInt("hasnext") != 0);
			}

			response.code = jsonObj.getInt("ret");
			// The tag value is thrown away, but getString still throws when tag is missing, so
			// such a reply parses to null.
			jsonObj.getString("tag");

			if (jsonObj.has("items")) {
				JSONArray items = jsonObj.getJSONArray("items");

				int size = items.length();

				response.items = new Item[size];

				for (int i = 0; i < size; i++) {
					JSONArray item = items.getJSONArray(i);
					int itemCount = item.length();
					// An empty inner array leaves its slot null; ["abc"] gives key "abc" with
					// values null; ["abc","x","y"] gives key "abc" with values [x, y].
					if (itemCount > 0) {
						response.items[i] = response.new Item();
						response.items[i].key = item.getString(0);
						if (itemCount > 1) {
							response.items[i].values = new ArrayList<String>();
							for (int j = 1; j < itemCount; j++) {
								response.items[i].values.add(item.getString(j));
							}
						}
					}
				}
			}

		} catch (JSONException e) {
			response = null;
		}

		return response;
	}

}
