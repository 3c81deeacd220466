/*
 * Turns a bookshelf response string into a Bookshelf holding the status code, a delete flag and
 * one BookshelfItem per entry of the items array. parse is the only entry point. It builds the
 * object in a single pass and returns null instead of a partial result when any JSON read fails.
 */
package cn.elvetro.manga.logic;

import cn.elvetro.manga.util.ImagePathUtil;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bookshelf extends BaseResponse {
    public BookshelfItem[] items;

    public boolean canBeDeleted;

    public Bookshelf() {
        items = null;
        canBeDeleted = false;
    }

    public static Bookshelf parse(String v) {
        Bookshelf result;
        try {
            result = new Bookshelf();

            JSONObject o = new JSONObject(v);
            // ret is read with getInt, so a response without a numeric ret throws, and the whole
            // parse returns null.
            result.code = o.getInt("ret");
            // Only the value 1 sets the flag; 0, 2 or an absent key (0 is passed as the fallback)
            // all give false.
            result.canBeDeleted = JsonUtil.optInt(o, "canbedelete", 0) == 1;

            // Without an items key the array stays null rather than empty, so callers must handle
            // both null and length zero.
            if (o.has("items")) {
                JSONArray items = o.getJSONArray("items");
                int count = items.length();
                result.items = new BookshelfItem[count];
                for (int i = 0; i < count; ++i) {
                    result.items[i] = new BookshelfItem();

                    JSONObject item = items.getJSONObject(i);
                    // Each missing key falls back to 0 or an empty string. A key that is present
                    // but whose value cannot be read as the requested type throws JSONException,
                    // which discards every item already parsed.
                    result.items[i].mid = item.has("mid") ? item.getInt("mid") : 0;
                    result.items[i].logo = item.has("logo") ? item.getString("logo") : "";
                    String logoDir = item.has("logodir") ? item.getString("logodir") : "";
                    result.items[i].logoDir = ImagePathUtil.ensureTrailingSlash(logoDir);
                    result.items[i].name = item.has("name") ? item.getString("name") : "";
                    result.items[i].author = item.has("author") ? item.getString("author") : "";
                    result.items[i].lastUp = item.has("lastup") ? item.getString("lastup") : "";
                    result.items[i].lastUpTime = item.has("lastuptime") ? item.getString("lastuptime") : "";
                    result.items[i].operTime = item.has("opertime") ? item.getString("opertime") : "";
                    result.items[i].fcText = item.has("fctxt") ? item.getString("fctxt") : "";
                    result.items[i].upNo = item.has("upno") ? item.getInt("upno") : 0;
                    result.items[i].lastChap = item.has("lastchap") ? item.getInt("lastchap") : 0;
                    result.items[i].rate = item.has("rate") ? item.getInt("rate") : 0;
                    result.items[i].readMode2 = item.has("readmode2") ? item.getInt("readmode2") : 0;
                    result.items[i].cid = item.has("cid") ? item.getInt("cid") : 0;
                    result.items[i].pic = item.has("pic") ? item.getInt("pic") : 0;
                    result.items[i].pname = item.has("pname") ? item.getString("pname") : "";
                    result.items[i].type = JsonUtil.optInt(item, "type", 0);
                    // Like canBeDeleted, invalid is true only for the exact value 1.
                    result.items[i].invalid = JsonUtil.optInt(item, "invalid", 0) == 1;
                }
            }
        } catch (JSONException ignored) {
            result = null;
        }

        return result;
    }
}
