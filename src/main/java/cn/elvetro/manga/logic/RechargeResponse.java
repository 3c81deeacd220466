/*
 * Parses a recharge reply into the code, message, payment id and order info, returning null for
 * empty or malformed text.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

/**
 * Reply of func_pay_recharge: the order id and the order text handed to the pay SDK.
 */
public class RechargeResponse extends BaseResponse {
	public String payId = "";
	public String info = "";

	public static RechargeResponse parse(String jsonData) {
		if (TextUtils.isEmpty(jsonData)) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(jsonData);
			RechargeResponse response = new RechargeResponse();
			response.code = JsonUtil.optInt(obj, "ret", -1);
			response.message = JsonUtil.optString(obj, "msg", "");
			// Both fields default to empty strings, so even a failed reply gives non-null values;
			// check code before using them.
			response.payId = JsonUtil.optString(obj, "payid", "");
			response.info = JsonUtil.optString(obj, "info", "");
			return response;
		} catch (JSONException e) {
			return null;
		}
	}
}
