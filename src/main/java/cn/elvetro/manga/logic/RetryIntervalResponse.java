/*
 * Reads ret, msg and retry_interval from a JSON string into a RetryIntervalResponse; empty input
 * or malformed JSON gives null.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

public class RetryIntervalResponse extends BaseResponse {
    /**
     * 重试间隔
     */
    public int retryInterval = 0;

    /**
     * 解析回应数据
     */
    public static RetryIntervalResponse parse(String json_str) {
        if (TextUtils.isEmpty(json_str)) {
            return null;
        }

        RetryIntervalResponse response = new RetryIntervalResponse();

        try {
            JSONObject jsonObj = new JSONObject(json_str);

            response.code = JsonUtil.optInt(jsonObj, "ret", -1);
            response.message = JsonUtil.optString(jsonObj, "msg", "");

            // An absent retry_interval becomes 0, the same as the field's initial value, so a zero
            // interval can't be told apart from a missing one.
            response.retryInterval = JsonUtil.optInt(jsonObj, "retry_interval", 0);
        } catch (JSONException e) {
            response = null;
        }

        return response;
    }
}
