/*
 * Maps one navigation group JSON object onto fields, falling back to 0 or an empty string.
 */
package cn.elvetro.manga.md.model.k.a;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

public class NavGroup {
    public int gid;
    public int func;
    public String param;
    public String logo;
    public String name;
    public int supportSort;
    public boolean bg;
    public static NavGroup parse(JSONObject obj) {
        NavGroup group = new NavGroup();
        group.gid = JsonUtil.optInt(obj, "gid", 0);
        group.func = JsonUtil.optInt(obj, "func", 0);
        group.param = JsonUtil.optString(obj, "param", "");
        // The logo comes from the "logo2" key, not from a key named "logo".
        group.logo = JsonUtil.optString(obj, "logo2", "");
        group.name = JsonUtil.optString(obj, "gname", "");
        //是否支持可排序
        group.supportSort = JsonUtil.optInt(obj, "supportsort", 0);
        // Only a value of exactly 1 turns bg on; 0, 2 or a missing key leave it false.
        group.bg = JsonUtil.optInt(obj, "bg", 0) == 1;
        return group;
    }
}
