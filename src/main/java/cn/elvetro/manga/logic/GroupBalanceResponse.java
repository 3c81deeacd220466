/*
 * Parses a payment-balance JSON reply into a balance, a selected group index and a list of
 * PayChannelGroup items, one parsed from each element of data.group. parseGroupBalance reads only
 * through JsonUtil helpers that take fallbacks. It returns null for empty text or for text
 * JsonUtil cannot turn into an object. It returns early with defaults when data or its group array
 * is absent.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import cn.elvetro.manga.md.model.PayChannelGroup;
import cn.elvetro.manga.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupBalanceResponse extends BaseResponse {
    public int balance;

    /**
     * Starts empty rather than null, so callers can iterate it even when the reply has no groups.
     */
    public List<PayChannelGroup> groups = new ArrayList<>();

    public int selectedGroup;

    public static GroupBalanceResponse parseGroupBalance(String jsonStr) {
        GroupBalanceResponse response = null;
        if (TextUtils.isEmpty(jsonStr)) {
            return response;
        }

        response = new GroupBalanceResponse();
        JSONObject json = JsonUtil.parseJSONObject(jsonStr);
        if (json == null) {
            return null;
        }

        // A missing ret becomes -1 rather than 0.
        response.code = JsonUtil.optInt(json, "ret", -1);
        response.message = JsonUtil.optString(json, "msg", "");
        JSONObject data = JsonUtil.optJSONObject(json, "data");
        if (data == null) {
            return response;
        }

        response.balance = JsonUtil.optInt(data, "balance", 0);
        response.selectedGroup = JsonUtil.optInt(data, "selected_group", 0);

        JSONArray groupsArray = JsonUtil.optJSONArray(data, "group");
        if (groupsArray == null) {
            return response;
        }

        for (int i = 0; i < groupsArray.length(); i++) {
            // Each element is handed to PayChannelGroup.parse, and the list gets one entry per
            // array element.
            JSONObject group = JsonUtil.optJSONObject(groupsArray, i);
            response.groups.add(PayChannelGroup.parse(group));
        }

        return response;
    }
}
