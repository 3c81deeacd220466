/*
 * Reads one recharge item's id, value, prices, message, group, name and display texts from a JSON
 * object; numeric keys default to 0 and text keys to "".
 */
package cn.elvetro.manga.md.model;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

public class PayItem {
	public int id;
	public int value;
	public int price;
	public int originalPrice;
	public String message;
	public int wayGroup;
	public String name;
	public String priceText;
	public String originalPriceText;
	
	public static PayItem parse(JSONObject object) {
		// Always returns a new item; object is not checked for null here.
		PayItem item = new PayItem();
		item.id = JsonUtil.optInt(object, "id", 0);
		item.value = JsonUtil.optInt(object, "value", 0);
		item.price = JsonUtil.optInt(object, "price", 0);
		item.originalPrice = JsonUtil.optInt(object, "original_price", 0);
		item.message = JsonUtil.optString(object, "message", "");
		item.wayGroup = JsonUtil.optInt(object, "way_group", 0);
		item.name = JsonUtil.optString(object, "name", "");
		item.priceText = JsonUtil.optString(object, "price_text", "");
		item.originalPriceText = JsonUtil.optString(object, "original_price_text", "");
		return item;
	}
}
