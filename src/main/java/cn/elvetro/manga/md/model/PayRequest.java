/*
 * Turns a JSON string into a payment request whose ids and amount are all kept as strings.
 */
package cn.elvetro.manga.md.model;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

public class PayRequest {
	public String mangaId;
	public String chapterId;
	public String uid;
	public String amount;
	public String erqc;
	public String returnUrl;
	
	public static PayRequest parse(String jsonData) {
		// The request exists before parsing, so this never returns null; when
		// JsonUtil.parseJSONObject gives null, every field stays null rather than "".
		PayRequest pay = new PayRequest();
		JSONObject object = JsonUtil.parseJSONObject(jsonData);
		if (object != null) {
			pay.mangaId = JsonUtil.optString(object, "mid", "");
			pay.chapterId = JsonUtil.optString(object, "cid", "");
			pay.uid = JsonUtil.optString(object, "cuid", "");
			pay.amount = JsonUtil.optString(object, "amount", "");
			pay.erqc = JsonUtil.optString(object, "erqc", "");
			pay.returnUrl = JsonUtil.optString(object, "returnUrl", "");
		}
		return pay;
	}
}
