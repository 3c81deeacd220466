/*
 * Parses one page of a single feed section: the paging flag, id, type, title and a FeedItem for
 * each element of "items".
 */
package cn.elvetro.manga.md.model.k.b;

import android.text.TextUtils;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedSectionPage extends BaseResponse {

    public boolean hasNext;
    public int id;
    public int type;
    public String title;

    public FeedItem []items;

    public static FeedSectionPage parse(String s) {
        FeedSectionPage p = null;
        if (!TextUtils.isEmpty(s)) {
            p = new FeedSectionPage();
            try {
                JSONObject obj = new JSONObject(s);
                p.code = JsonUtil.optInt(obj, "ret", -1);
                p.message = JsonUtil.optString(obj, "msg", "");
                // Only 1 counts as having a next page; a missing key or any other value gives
                // false.
                p.hasNext = JsonUtil.optInt(obj, "hasnext", 0) == 1;
                p.id = JsonUtil.optInt(obj, "id", 0);
                p.type = JsonUtil.optInt(obj, "type", 0);
                p.title = JsonUtil.optString(obj, "title", "");
                JSONArray array = JsonUtil.optJSONArray(obj, "items");
                if (array != null) {
                    // items stays null without an "items" array; an empty array gives a
                    // zero-length one.
                    p.items = new FeedItem[array.length()];
                    for (int i=0;i<p.items.length;++i) {
                        p.items[i] = FeedItem.parse(array.getJSONObject(i));
                    }
                }
            } catch (JSONException ignore) {
                // Any JSON error, including a non-object element in "items", returns null instead
                // of a partly filled page.
                p = null;
            }

        }
        return p;
    }

}
