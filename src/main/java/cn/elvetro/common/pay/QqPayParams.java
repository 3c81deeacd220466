/*
 * Holds the server-issued wallet payment fields parsed from the order info JSON, which QqPayment
 * copies into a PayApi.
 */
package cn.elvetro.common.pay;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class QqPayParams {
	public String appId;
	public String tokenId;
	public String nonce;
	public long timeStamp;
	public String bargainorId;
	public String sigType;
	
	public String pubAcc;
	public String pubAccHint;
	public String sig;
	
	public static QqPayParams parse(String info){
		QqPayParams params = new QqPayParams();
		
		// If the text is not valid JSON the exception is swallowed, and the object comes back with
		// null strings and a timeStamp of 0; parse never returns null.
		try {
			JSONObject json = new JSONObject(info);
			params.appId = JsonUtil.optString(json, "appId", "");
			params.nonce = JsonUtil.optString(json, "nonce", "");
			params.timeStamp = JsonUtil.optLong(json,"timeStamp",0L);
			params.tokenId = JsonUtil.optString(json, "tokenId", "");
			params.pubAcc = JsonUtil.optString(json, "pubAcc", "");
			params.pubAccHint = JsonUtil.optString(json, "pubAccHint", "");
			params.bargainorId = JsonUtil.optString(json, "bargainorId", "");
			params.sigType = JsonUtil.optString(json, "sigType", "");
			params.sig = JsonUtil.optString(json, "sig", "");
		} catch (JSONException e) {
		}
		
		return params;
	}
}
