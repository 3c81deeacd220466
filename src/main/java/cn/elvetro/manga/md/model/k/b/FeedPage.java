/*
 * Parses one page of the feed: status fields, paging values from the "section" object, and a
 * FeedSection for each element of its "items" array. The raw input text is kept on the result.
 */
package cn.elvetro.manga.md.model.k.b;

import android.text.TextUtils;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class FeedPage extends BaseResponse {

    public String raw;

    public boolean hasNext;
    public int batchNum;

    public FeedSection []sections;

    public static FeedPage parse(String s) {
        FeedPage p = null;
        if (!TextUtils.isEmpty(s)) {
            p = new FeedPage();
            p.raw = s;
            try {
                JSONObject obj = new JSONObject(s);
                p.code = JsonUtil.optInt(obj, "ret", -1);
                p.message = JsonUtil.optString(obj, "msg", "");
                JSONObject section = JsonUtil.optJSONObject(obj, "section");
                if (section != null) {
                    // Only 1 means more pages follow; any other value or a missing key gives
                    // false.
                    p.hasNext = JsonUtil.optInt(section, "hasnext", 0) == 1;
                    p.batchNum = JsonUtil.optInt(section, "batch_num", 0);
                    JSONArray items = JsonUtil.optJSONArray(section, "items");
                    if (items != null) {
                        // sections stays null when there is no "section" object or "items" array,
                        // and is zero-length for an empty array.
                        p.sections = new FeedSection[items.length()];
                        for (int i=0;i<p.sections.length;++i) {
                            p.sections[i] = FeedSection.parse(items.getJSONObject(i));
                        }
                    }
                }
            } catch (JSONException ignore) {
                // The page is still returned after a JSON error and keeps whatever was filled so
                // far. For example, with a non-object element at index 2, sections holds parsed
                // entries at 0 and 1 and nulls from 2 on.
                ThrowableExtension.printStackTrace(ignore);
            }
        }
        return p;
    }

}
