/*
 * Parses payment JSON strictly. getInt and getString throw when price, num, totalPrice or extra is
 * missing or cannot be converted, and parse then returns null, as it also does for empty text.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentInfo {
	public int price;
	public int num;
	public int totalPrice;
	public String extra;

	public static PaymentInfo parse(String text) {
		PaymentInfo payInfo = null;
		if (!TextUtils.isEmpty(text)) {
			payInfo = new PaymentInfo();
			try {
				JSONObject json = new JSONObject(text);
				payInfo.price = json.getInt("price");
				payInfo.num = json.getInt("num");
				payInfo.totalPrice = json.getInt("totalPrice");
				payInfo.extra = json.getString("extra");
			} catch (JSONException e) {
				payInfo = null;
			}
		}
		return payInfo;
	}
}
