/*
 * Parses the recharge page reply: status code and message, balance, a list of pay items, VIP
 * start, end and status, two links and the selected group. Null or empty input returns null
 * without parsing, and a JSON error anywhere also returns null rather than a partial result.
 */
package cn.elvetro.manga.md.model;

import android.text.TextUtils;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayInfoResult extends BaseResponse {
	public int balance;
	public List<PayItem> items = new ArrayList<PayItem>();
	public String vipStart;
	public String vipEnd;
	public int vipStatus;
	public String url;
	public String agreementUrl;
	public int selectedGroup;
	
	public static PayInfoResult parse(String jsonData) {
		PayInfoResult result = null;
		if (!TextUtils.isEmpty(jsonData)) {
			try {
				result = new PayInfoResult();
				JSONObject object = new JSONObject(jsonData);
				result.code = JsonUtil.optInt(object, "ret", -1);
				result.message = JsonUtil.optString(object, "msg", "");
				result.balance = JsonUtil.optInt(object, "balance", 0);
				JSONArray array = JsonUtil.optJSONArray(object, "items");
				if (array != null) {
					int len = array.length();
					for (int i = 0; i < len; i++) {
						// getJSONObject throws on a non-object entry, which drops the whole result
						// through the catch below.
						JSONObject itemObject = array.getJSONObject(i);
						PayItem item = PayItem.parse(itemObject);
						result.items.add(item);
					}
				}
				
				JSONObject vipObject = JsonUtil.optJSONObject(object, "vip");
				// Without a "vip" object vipStart and vipEnd stay null and vipStatus stays 0; with
				// one, a missing "status" gives -1.
				if (vipObject != null) {
					result.vipStart = JsonUtil.optString(vipObject, "start", "");
					result.vipEnd = JsonUtil.optString(vipObject, "end", "");
					result.vipStatus = JsonUtil.optInt(vipObject, "status", -1);
				}
				
				result.url = JsonUtil.optString(object, "url", "");
				result.agreementUrl = JsonUtil.optString(object, "agreement_url", "");
				result.selectedGroup = JsonUtil.optInt(object, "selected_group", 0);
			} catch (JSONException e) {
				result = null;
			}
		}
		return result;
	}
}
