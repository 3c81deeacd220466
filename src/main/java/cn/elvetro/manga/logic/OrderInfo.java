/*
 * Builds one order from a JSON object of the user-order reply and maps its state code to a string
 * resource for display. fromJson copies each key with a fallback of 0 or an empty string, so an
 * absent key never throws.
 */
package cn.elvetro.manga.logic;

import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;
import cn.elvetro.wbk.ui.R;

/**
 * One order of func_getuserorder. totalPrice is in fen.
 */
public class OrderInfo {
	public int orderId;
	public int goodsClassId;
	public int goodsId;
	public String title = "";
	public String goodsName = "";
	public int totalNum;
	public String logo = "";
	/**
	 * An integer amount, for example 1250 means 12.50; totalPriceText keeps the server's own
	 * formatted text, which is not derived from this value.
	 */
	public int totalPrice;
	public String totalPriceText = "";
	public String time = "";
	public int state;
	public String extraParam = "";
	public String extraInfoTitle = "";
	public String extraInfo = "";
	public String consignee = "";
	public String telephone = "";
	public String address = "";
	public String remarks = "";

	/**
	 * Returns a new OrderInfo on each call; absent keys leave their defaults.
	 */
	public static OrderInfo fromJson(JSONObject obj) {
		OrderInfo info = new OrderInfo();
		info.orderId = JsonUtil.optInt(obj, "orderid", 0);
		info.goodsClassId = JsonUtil.optInt(obj, "clsid", 0);
		info.goodsId = JsonUtil.optInt(obj, "goodsid", 0);
		info.title = JsonUtil.optString(obj, "title", "");
		info.goodsName = JsonUtil.optString(obj, "goodsname", "");
		info.totalNum = JsonUtil.optInt(obj, "number", 0);
		info.logo = JsonUtil.optString(obj, "logo", "");
		info.totalPrice = JsonUtil.optInt(obj, "totalprice", 0);
		info.totalPriceText = JsonUtil.optString(obj, "totalpricetext", "");
		info.time = JsonUtil.optString(obj, "time", "");
		info.state = JsonUtil.optInt(obj, "state", 0);
		info.extraParam = JsonUtil.optString(obj, "extraparam", "");
		info.extraInfoTitle = JsonUtil.optString(obj, "extrainfotitle", "");
		info.extraInfo = JsonUtil.optString(obj, "extrainfo", "");
		info.consignee = JsonUtil.optString(obj, "consignee", "");
		info.telephone = JsonUtil.optString(obj, "telephone", "");
		info.address = JsonUtil.optString(obj, "address", "");
		info.remarks = JsonUtil.optString(obj, "remarks", "");
		return info;
	}

	/**
	 * 0 unpaid, 1 paid, 2 shipped, 3 done, 4 cancelled; any other state reads as unknown.
	 */
	public int getStateStringRes() {
		// For example, state 2 gives order_state_shipped, while 5 or -1 falls through to
		// order_state_unknown.
		switch (state) {
		case 0:
			return R.string.order_state_unpaid;
		case 1:
			return R.string.order_state_paid;
		case 2:
			return R.string.order_state_shipped;
		case 3:
			return R.string.order_state_done;
		case 4:
			return R.string.order_state_cancelled;
		default:
			return R.string.order_state_unknown;
		}
	}
}
