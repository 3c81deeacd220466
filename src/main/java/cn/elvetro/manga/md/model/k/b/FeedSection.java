/*
 * Parses one feed section: its id, its type, a gap flag, a header read from the same object, and
 * its FeedItem list.
 */
package cn.elvetro.manga.md.model.k.b;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * 包含多个FeedItem
 * @see FeedItem
 */
public class FeedSection {

    public int id;
    public int type;
    public boolean gap;
    public SectionHeader header;
    public FeedItem []items;

    public static FeedSection parse(JSONObject obj) {
        FeedSection s = null;
        if (obj != null) {
            s = new FeedSection();
            s.id = JsonUtil.optInt(obj, "id", 0);
            s.type = JsonUtil.optInt(obj, "type", 0);
            s.gap = JsonUtil.optInt(obj, "gap", 0) == 1;
            // The header is built from the section object itself, so the section's own "title" and
            // "expand" keys feed SectionHeader.
            s.header = SectionHeader.parse(obj);
            JSONArray items = JsonUtil.optJSONArray(obj, "items");
            if (items != null) {
                s.items = new FeedItem[items.length()];
                for (int i=0;i<s.items.length;++i) {
                    // Failures are caught per element, so one non-object item leaves a null slot
                    // and the items after it still parse.
                    try {
                        s.items[i] = FeedItem.parse(items.getJSONObject(i));
                    } catch (JSONException ignore) {
                        ThrowableExtension.printStackTrace(ignore);
                    }
                }
            }
        }
        return s;
    }

    public int kind;
    public int count;
}
