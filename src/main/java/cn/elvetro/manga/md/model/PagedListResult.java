/*
 * Parses one page of post summaries and a has-next flag from a JSON string, passing each item to
 * PostSummary.fromJson.
 */
package cn.elvetro.manga.md.model;

import java.util.ArrayList;
import java.util.List;

import cn.elvetro.manga.util.JsonUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONArray;
import org.json.JSONObject;

public class PagedListResult {
	public List<PostSummary> items = new ArrayList<PostSummary>();
	public boolean hasNext;
	
	public static PagedListResult parse(String jsonData) {
		PagedListResult result;
		try {
			result = new PagedListResult();
			JSONObject object = new JSONObject(jsonData);
			// Any positive "hasnext" counts as true; 0, a negative value or a missing key gives
			// false.
			result.hasNext = JsonUtil.optInt(object, "hasnext", 0) > 0;
			if (object.has("items")) {
				JSONArray array = JsonUtil.optJSONArray(object, "items");
				if (array != null) {
					int len = array.length();
					for (int i = 0; i < len; i++) {
						JSONObject itemObject = array.getJSONObject(i);
						PostSummary postSummary = PostSummary.fromJson(itemObject);
						result.items.add(postSummary);
					}
				}
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			result = null;
		}
		return result;
	}
}
