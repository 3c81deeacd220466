/*
 * Holds payment fields parsed from server JSON, whose lowercase keys map onto these fields; the
 * package key goes into packageValue.
 */
package cn.elvetro.common.pay;

import android.text.TextUtils;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WxPayParams {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String packageValue;
	public String nonceStr;
	public String timeStamp;
	public String sign;
	
	public WxPayParams(){
		
	}
	
	public WxPayParams(String json) {
		parseJson(json);
	}

	public void parseJson(String info) {
		// Empty or null input, or invalid JSON, leaves the fields unchanged, so a new object keeps
		// its nulls.
		if (!TextUtils.isEmpty(info)) {
			try {
				JSONObject jsonObject = new JSONObject(info);

				appId = JsonUtil.optString(jsonObject, "appid", "");
				partnerId = JsonUtil.optString(jsonObject, "partnerid", "");
				prepayId = JsonUtil.optString(jsonObject, "prepayid", "");
				packageValue = JsonUtil.optString(jsonObject, "package", "");
				nonceStr = JsonUtil.optString(jsonObject, "noncestr", "");
				timeStamp = JsonUtil.optString(jsonObject, "timestamp", "");
				sign = JsonUtil.optString(jsonObject, "sign", "");
			} catch (JSONException e) {
			}
		}
	}
}
