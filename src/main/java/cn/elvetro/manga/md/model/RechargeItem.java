/*
 * Maps one recharge option from a JSON object onto plain fields, using 0 for missing numbers and
 * an empty string for missing text.
 */
package cn.elvetro.manga.md.model;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

public class RechargeItem {
    public int id;
    public String name;
    public int value;
    public int price;
    public int originalPrice;
    public String message;
    public String priceText;

    /**
     * Builds a new item on every call and returns it directly, with no try block and no null
     * return.
     */
    public static RechargeItem fromJson(JSONObject object) {
        RechargeItem item = new RechargeItem();
        item.id = JsonUtil.optInt(object, "id", 0);
        item.value = JsonUtil.optInt(object, "value", 0);
        item.price = JsonUtil.optInt(object, "price", 0);
        item.originalPrice = JsonUtil.optInt(object, "original_price", 0);
        item.message = JsonUtil.optString(object, "message", "");
        item.name = JsonUtil.optString(object, "name", "");
        item.priceText = JsonUtil.optString(object, "price_text", "");
        return item;
    }
}
