/*
 * Reads a section title, plus optional expand text and control values, from a JSON object.
 */
package cn.elvetro.manga.md.model.k.b;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

public class SectionHeader {
    public String title;
    public String text;
    public int ctrlType;
    public String ctrlParam;

    public static SectionHeader parse(JSONObject obj) {
        SectionHeader h = null;
        if (obj != null) {
            h = new SectionHeader();
            h.title = JsonUtil.optString(obj, "title", "");
            JSONObject expand = JsonUtil.optJSONObject(obj, "expand");
            // Without "expand", text and ctrlParam stay null and ctrlType stays 0, while title is
            // still set.
            if (expand != null) {
                h.text = JsonUtil.optString(expand, "text", "");
                h.ctrlType = JsonUtil.optInt(expand, "ctrltype", 0);
                h.ctrlParam = JsonUtil.optString(expand, "ctrlparam", "");
            }
        }
        return h;
    }
}
