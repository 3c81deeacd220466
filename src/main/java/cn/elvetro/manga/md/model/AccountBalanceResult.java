/*
 * Parses an account balance reply from a JSON string into one result object, reading every field
 * from a top-level key.
 */
package cn.elvetro.manga.md.model;

import android.text.TextUtils;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountBalanceResult extends BaseResponse {
	public int balance;
	public int monthlyTicket;
	public int mangaCoupon;
	public int ticketCoupon;
	public String url;
	
	public static AccountBalanceResult parse(String jsonData) {
		AccountBalanceResult result = null;
		// Null or empty input skips parsing and returns null, so callers must check for null
		// before reading code.
		if (!TextUtils.isEmpty(jsonData)) {
			try {
				result = new AccountBalanceResult();
				JSONObject object = new JSONObject(jsonData);
				// A missing "ret" leaves code at -1, while the count fields below fall back to 0.
				result.code = JsonUtil.optInt(object, "ret", -1);
				result.message = JsonUtil.optString(object, "msg", "");
				result.monthlyTicket = JsonUtil.optInt(object, "monthly_ticket", 0);
				result.balance = JsonUtil.optInt(object, "balance", 0);
				result.mangaCoupon = JsonUtil.optInt(object, "manga_coupon", 0);
				result.ticketCoupon = JsonUtil.optInt(object, "ticket_coupon", 0);
				result.url = JsonUtil.optString(object, "url", "");
				
			} catch (JSONException e) {
				// the partially filled result is returned
			}
		}
		return result;
	}
}
