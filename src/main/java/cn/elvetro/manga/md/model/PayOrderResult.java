/*
 * Reads a payment-order reply into a pay id and an order url taken from a nested info object;
 * empty or unparsable text returns null.
 */
package cn.elvetro.manga.md.model;

import android.text.TextUtils;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

/**
 * 支付结果
 */
public class PayOrderResult extends BaseResponse {
    public String payId;
    public String orderUrl;

    public static PayOrderResult parse(String respJson) {
        PayOrderResult resp = null;
        if (!TextUtils.isEmpty(respJson)) {
            JSONObject jsonObj = JsonUtil.parseJSONObject(respJson);
            if (jsonObj != null) {
                resp = new PayOrderResult();
                // A missing ret yields 0 here, unlike the -1 fallback used by most other parsers
                // in this package.
                resp.code = JsonUtil.optInt(jsonObj, "ret", 0);
                resp.message = JsonUtil.optString(jsonObj, "msg", "");
                resp.payId = JsonUtil.optString(jsonObj, "payid", "");

                JSONObject jsonObjInfo = JsonUtil.optJSONObject(jsonObj, "info");
                // Without an info object orderUrl stays null; with one but no order_url it becomes
                // an empty string.
                if(jsonObjInfo !=null) {
                    resp.orderUrl = JsonUtil.optString(jsonObjInfo, "order_url", "");
                }
            }
        }
        return resp;
    }
}
