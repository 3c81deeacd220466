/*
 * Parses a response whose "mids" array holds two-number arrays, turning each one into an IntPair.
 */
package cn.elvetro.manga.md.model.k.b;

import android.text.TextUtils;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class IdListResponse extends BaseResponse {
    public IntPair []mids;

    public static IdListResponse parse(String s) {
        IdListResponse r = null;
        if (!TextUtils.isEmpty(s)) {
            JSONObject obj = JsonUtil.parseJSONObject(s);
            // A null result from parseJSONObject yields null, the same as empty input.
            if (obj != null) {
                r = new IdListResponse();
                r.code = JsonUtil.optInt(obj, "ret", -1);
                r.message = JsonUtil.optString(obj, "msg", "");
                JSONArray array = JsonUtil.optJSONArray(obj, "mids");
                if (array != null) {
                    r.mids = new IntPair[array.length()];
                    for (int i=0;i<r.mids.length;++i) {
                        // An element shorter than two, or one that JsonUtil does not return as an
                        // array, becomes a null slot, so callers must check each pair.
                        r.mids[i] = IntPair.parse(JsonUtil.optJSONArray(array, i));
                    }
                }
            }
        }
        return r;
    }
}
