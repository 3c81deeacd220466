/*
 * Parses a comic list reply that also carries sort choices. It fills the status, the hasnext flag
 * and a ComicItem for each entry of "items", then builds a SortOption for each entry of the
 * optional "sort" array, picks the selected sort id and reads "remembersort". Empty input or any
 * JSONException returns null.
 */
package cn.elvetro.manga.md.model.d;

import android.text.TextUtils;

import cn.elvetro.manga.util.JsonUtil;
import cn.elvetro.manga.logic.SortOption;
import cn.elvetro.manga.logic.BaseResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComicSortedListResponse extends BaseResponse {
	public ComicItem[] comics;
	public boolean hasNext;
	public SortOption[] sortOptions;
	/**
	 * Holds the "val" of the last sort entry whose "sel" is 1, and stays 0 when no entry is
	 * flagged.
	 */
	public int selectedSort = 0;
	public int rememberSort = 0;

	public static ComicSortedListResponse parse(String jsonResult) {
		ComicSortedListResponse response = null;

		if (TextUtils.isEmpty(jsonResult)) {
			return response;
		}

		response = new ComicSortedListResponse();

		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(jsonResult);

			response.code = JsonUtil.optInt(jsonObj, "ret", -1);
			response.message = JsonUtil.optString(jsonObj, "msg", "");
			response.hasNext = JsonUtil.optInt(jsonObj, "hasnext", 0) == 1;

			JSONArray comicList = JsonUtil.optJSONArray(jsonObj, "items");
			if (comicList != null) {
				int itemCount = comicList.length();
				response.comics = new ComicItem[itemCount];
				for (int i = 0; i < itemCount; i++) {
					JSONObject comicObj = comicList.getJSONObject(i);
					ComicItem comic = new ComicItem(comicObj);
					response.comics[i] = comic;
				}
			}

			// The "sort" key is optional, but if it is present and not an array, getJSONArray
			// throws and the whole response becomes null.
			if (jsonObj.has("sort")) {
				JSONArray sorts = jsonObj.getJSONArray("sort");
				response.sortOptions = new SortOption[sorts.length()];
				for (int i = 0; i < sorts.length(); i++) {
					JSONObject sortObj = sorts.getJSONObject(i);
					if (sortObj == null)
						continue;

					// A missing "val" becomes 0 and a missing "name" becomes "", so each slot
					// still gets a SortOption.
					int sortId = 0;
					if (sortObj.has("val")) {
						sortId = sortObj.getInt("val");
					}
					String sortName = "";
					if (sortObj.has("name")) {
						sortName = sortObj.getString("name");
					}
					SortOption sort = new SortOption(sortId, sortName);
					response.sortOptions[i] = sort;

					// 当前选定的排序
					if (sortObj.has("sel")) {
						int sel = sortObj.getInt("sel");
						// When several entries are flagged, later ones overwrite earlier ones;
						// entries with val 1 and val 3 both marked sel 1 leave selectedSort at 3.
						if (sel == 1) {
							response.selectedSort = sortId;
						}
					}
				}
			}

			response.rememberSort = JsonUtil.optInt(jsonObj, "remembersort", 0);

		} catch (JSONException e) {
			response = null;
		}

		return response;
	}
}
