/*
 * Billing settings read from an order's info JSON, with "" given as the default for each of appid,
 * appkey, paycode and orderid.
 */
package cn.elvetro.common.pay;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

public class PurchaseConfig {
	public String appId;
	public String appKey;
	public String payCode;
	public String orderId;
	
	public static PurchaseConfig fromJson(String info){
		PurchaseConfig config = new PurchaseConfig();
		
		JSONObject json = JsonUtil.parseJSONObject(info);
		config.appId = JsonUtil.optString(json, "appid", "");
		config.appKey = JsonUtil.optString(json, "appkey", "");
		config.payCode = JsonUtil.optString(json, "paycode", "");
		config.orderId = JsonUtil.optString(json, "orderid", "");
		
		return config;
	}
}
