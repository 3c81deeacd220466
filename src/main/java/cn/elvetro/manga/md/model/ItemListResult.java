/*
 * Parses a list response into ComicCard items through ComicCard.parse and also keeps the raw
 * response text on the result. Empty input and any JSONException both give null.
 */
package cn.elvetro.manga.md.model;

import android.text.TextUtils;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemListResult extends BaseResponse {
    /**
     * Set before parsing begins, but lost when a JSONException sets the whole result to null.
     */
    public String rawJson;
    public ComicCard[] items;

    public static ItemListResult parse(String respJson){
        ItemListResult data = null;
        if (!TextUtils.isEmpty(respJson)) {
            data = new ItemListResult();
            data.rawJson = respJson;

            try {
                JSONObject jsonObj = new JSONObject(respJson);

                data.code = JsonUtil.optInt(jsonObj, "ret", -1);
                data.message = JsonUtil.optString(jsonObj, "msg", "");
                JSONArray jsonItems= JsonUtil.optJSONArray(jsonObj, "items");
                // items stays null when the key is absent, and an empty array gives a zero-length
                // array.
                if(jsonItems!=null) {
                    int len = jsonItems.length();
                    data.items=new ComicCard[len];
                    for (int i = 0; i < len; i++) {
                        // getJSONObject throws for an element that is not an object, which
                        // discards the whole result rather than skipping that element.
                        JSONObject jsonItem=jsonItems.getJSONObject(i);
                        data.items[i]=ComicCard.parse(jsonItem);
                    }
                }
            } catch (JSONException e) {
                data = null;
            }
        }
        return data;
    }
}
