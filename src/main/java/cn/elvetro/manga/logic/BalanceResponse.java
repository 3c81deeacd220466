/*
 * Turns a recharge-types reply into a response. ret and msg become code and message, and the
 * recharge items, the display flag and the pay ways are copied from the PayChannelGroup read from
 * the same object.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.elvetro.manga.md.model.OrderPayWay;
import cn.elvetro.manga.md.model.PayChannelGroup;
import cn.elvetro.manga.md.model.RechargeItem;
import cn.elvetro.manga.util.JsonUtil;

/**
 * Reply of func_recharge_types: the recharge items and the pay ways offered with them.
 */
public class BalanceResponse extends BaseResponse {
	public List<RechargeItem> types = new ArrayList<RechargeItem>();
	public boolean payWayDisplay;
	public ArrayList<OrderPayWay> payWays;

	public static BalanceResponse parse(String jsonData) {
		if (TextUtils.isEmpty(jsonData)) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(jsonData);
			BalanceResponse response = new BalanceResponse();
			// A missing ret gives -1, so such a reply is never taken for code 0.
			response.code = JsonUtil.optInt(obj, "ret", -1);
			response.message = JsonUtil.optString(obj, "msg", "");
			PayChannelGroup group = PayChannelGroup.parse(obj);
			response.types = group.types;
			response.payWayDisplay = group.display;
			response.payWays = group.ways;
			return response;
		} catch (JSONException e) {
			return null;
		}
	}
}
