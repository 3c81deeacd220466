/*
 * Parses an items response into an array of Ticket objects built by Ticket.fromJson, together with
 * the ret code and msg; empty input and a JSONException both return null.
 */
package cn.elvetro.manga.md.model;

import android.text.TextUtils;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.md.model.seat.Ticket;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemsResult extends BaseResponse {
    /**
     * Null when items is missing; otherwise it has the same length and order as the JSON array.
     */
    public Ticket[] items;

    public static ItemsResult parse(String respJson) {
        ItemsResult data = null;
        if (!TextUtils.isEmpty(respJson)) {
            data = new ItemsResult();
            try {
                JSONObject jsonObj = new JSONObject(respJson);
                data.code = JsonUtil.optInt(jsonObj, "ret", -1);
                data.message = JsonUtil.optString(jsonObj, "msg", "");
                JSONArray jsonItems=JsonUtil.optJSONArray(jsonObj, "items");
                if(jsonItems!=null) {
                    int len = jsonItems.length();
                    data.items=new Ticket[len];
                    for (int i=0; i<len; i++) {
                        // One non-object element throws here and makes parse return null for the
                        // whole response.
                        data.items[i]=Ticket.fromJson(jsonItems.getJSONObject(i));
                    }
                }
            } catch (JSONException e) {
                data = null;
            }
        }
        return data;
    }
}
