/*
 * Parses one payment channel group: its name, group id and tips, recharge items from "types", and
 * an optional "payway_config" holding a display flag and a list of pay ways. Both lists start
 * empty and stay empty when their arrays are missing.
 */
package cn.elvetro.manga.md.model;

import java.util.ArrayList;
import java.util.List;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayChannelGroup {
	public String name;
	public int wayGroup;
	public String tips;
	public List<RechargeItem> types = new ArrayList<RechargeItem>();
	
	public boolean display = false;
	public ArrayList<OrderPayWay> ways = new ArrayList<OrderPayWay>();
	
	public static PayChannelGroup parse(JSONObject object) {
		PayChannelGroup group = new PayChannelGroup();
		group.name = JsonUtil.optString(object, "name", "");
		group.wayGroup = JsonUtil.optInt(object, "way_group", 0);
		group.tips = JsonUtil.optString(object, "tips", "");
		JSONArray jsonTypes = JsonUtil.optJSONArray(object, "types");
		if (jsonTypes != null) {
			int len = jsonTypes.length();
			for (int i = 0; i < len; i++) {
				// Entries go through RechargeItem.fromJson in array order, so types keeps the JSON
				// order.
				RechargeItem item = RechargeItem.fromJson(JsonUtil.optJSONObject(jsonTypes, i));
				group.types.add(item);
			}
		}
		
		JSONObject payWayConfig = JsonUtil.optJSONObject(object, "payway_config");
		if (payWayConfig != null) {
			int display = JsonUtil.optInt(payWayConfig, "display", 0);
			// Any nonzero value, such as 2, turns display on; without payway_config it stays
			// false.
			group.display = display != 0;

			JSONArray wayArray = JsonUtil.optJSONArray(payWayConfig, "ways");
			if (wayArray != null) {
				int count = wayArray.length();
				for (int i = 0; i < count; ++i) {
					OrderPayWay payWay = OrderPayWay.parse(JsonUtil.optJSONObject(wayArray, i));
					group.ways.add(payWay);
				}
					
			}
		}
		return group;
	}
}
