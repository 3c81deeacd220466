/*
 * Holds the app linked to a task and builds it from a JSON object, reading each field by its
 * lowercase key and passing 0 or an empty string as the default for absent keys.
 */
package cn.elvetro.manga.md.model.task;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

// 任务中应用信息
public class AppInfo {
    public int appId;
    public String bootParam;
    public String logo;
    public String name;
    public String text;
    public int size;
    public String downUrl;

    /**
     * Always returns a new object; the key names differ from the field names, so "bootparam" and
     * "downurl" fill bootParam and downUrl.
     */
    public static AppInfo parse(JSONObject json) {
        AppInfo app = new AppInfo();

        app.appId = JsonUtil.optInt(json, "appid", 0);
        app.bootParam = JsonUtil.optString(json, "bootparam", "");
        app.logo = JsonUtil.optString(json, "logo", "");
        app.name = JsonUtil.optString(json, "name", "");
        app.text = JsonUtil.optString(json, "text", "");
        app.size = JsonUtil.optInt(json, "size", 0);
        app.downUrl = JsonUtil.optString(json, "downurl", "");

        return app;
    }
}
