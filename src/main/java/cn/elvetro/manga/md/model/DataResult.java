/*
 * Wraps a response into a DataResult whose data field is a SplashAd built from the whole top-level
 * JSON object.
 */
package cn.elvetro.manga.md.model;

import android.text.TextUtils;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.md.model.ad.SplashAd;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DataResult extends BaseResponse{
    public SplashAd data;

    public static DataResult parse(String respJson) {
        DataResult data = null;
        if (!TextUtils.isEmpty(respJson)) {
            data = new DataResult();
            try {
                JSONObject jsonObj = new JSONObject(respJson);
                data.code = JsonUtil.optInt(jsonObj, "ret", -1);
                data.message = JsonUtil.optString(jsonObj, "msg", "");
                // SplashAd receives the top-level object itself, not a nested key.
                data.data = new SplashAd(jsonObj);
            } catch (JSONException e) {
            }
        }
        // A JSONException is swallowed, so malformed non-empty input still returns a non-null
        // DataResult whose fields were never filled.
        return data;
    }
}
