/*
 * Parses a reply holding a VIP status and an array of integer ids from a JSON string.
 */
package cn.elvetro.manga.md.model;

import android.text.TextUtils;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TidListResult extends BaseResponse{
	public int vipStatus;
	public int[] tids;
	
	public static TidListResult parse(String jsonData) {
		TidListResult result = null;
		if (!TextUtils.isEmpty(jsonData)) {
			try {
				result = new TidListResult();
				JSONObject object = new JSONObject(jsonData);
				result.code = JsonUtil.optInt(object, "ret", -1);
				result.message = JsonUtil.optString(object, "msg", "");
				result.vipStatus = JsonUtil.optInt(object, "vip_status", -1);
				JSONArray array = JsonUtil.optJSONArray(object, "tids");
				// Without a "tids" array the field stays null, not an empty array; with one, its
				// length fixes the array size.
				if (array != null) {
					int len = array.length();
					result.tids = new int[len];
					
					for (int i = 0; i < len; i++) {
						// getInt throws on an entry that cannot be read as an int, and the catch
						// then discards the whole result.
						result.tids[i] = array.getInt(i);
					}
				}
			} catch (JSONException e) {
				result = null;
			}
		}
		return result;
	}
}
