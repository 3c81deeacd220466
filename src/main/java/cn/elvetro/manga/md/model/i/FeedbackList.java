/*
 * Parses a feedback list response. The status code and message come from "ret" and "msg", and each
 * element of "sessions" goes to FeedbackItem.parse in array order.
 */
package cn.elvetro.manga.md.model.i;

import android.text.TextUtils;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App反馈内容接口
 * @see FeedbackItem
 */
public class FeedbackList extends BaseResponse {

    public List<FeedbackItem> sessions = new ArrayList<FeedbackItem>();

    public static FeedbackList parse(String s) {
        FeedbackList resp = null;
        // Null or empty input returns null rather than an empty list, so callers must check for
        // null.
        if (!TextUtils.isEmpty(s)) {
            resp = new FeedbackList();
            JSONObject obj = JsonUtil.parseJSONObject(s);
            // The code falls back to -1 when "ret" cannot be read.
            resp.code = JsonUtil.optInt(obj, "ret", -1);
            resp.message = JsonUtil.optString(obj, "msg", "");
            JSONArray sessions = JsonUtil.optJSONArray(obj, "sessions");
            // Without a "sessions" array the list stays empty rather than null.
            if (sessions != null) {
                int n = sessions.length();
                for (int i=0;i<n; ++i) {
                    resp.sessions.add(FeedbackItem.parse(JsonUtil.optJSONObject(sessions, i)));
                }
            }
        }

        return resp;
    }

}
