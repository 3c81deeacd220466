/*
 * Reads a payment reply into the ret code, msg and pay id, and returns null for empty text or for
 * text that JsonUtil.parseJSONObject cannot turn into an object.
 */
package cn.elvetro.manga.md.model;

import android.text.TextUtils;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

public class PayResult extends BaseResponse {
    public String payId;

    public static PayResult parse(String respJson) {
        PayResult payData = null;
        if (!TextUtils.isEmpty(respJson)) {
            payData = new PayResult();
            JSONObject jsonObj = JsonUtil.parseJSONObject(respJson);
            if (jsonObj != null) {
                payData.code = JsonUtil.optInt(jsonObj, "ret", -1);
                payData.message = JsonUtil.optString(jsonObj, "msg", "");
                payData.payId=JsonUtil.optString(jsonObj, "payid", "");
            } else {
                // The object created above is dropped, so callers never receive a result with
                // unset fields.
                payData = null;
            }
        }
        return payData;
    }
}
