/*
 * Parses the home page response into a banner array, a hot section and a rank section, each filled
 * only when its key is present. Banner and hot items go through BannerItem.parseArray, while rank
 * items are built inline as AppInfo objects. Any JSONException inside the try block drops the
 * whole result and returns null.
 */
package cn.elvetro.manga.md.model.j;

import android.text.TextUtils;

import cn.elvetro.manga.logic.AppInfo;
import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeData extends BaseResponse {

    public long last;

    public BannerItem[] banner;

    public HotSection hot;

    public RankSection rank;

    /**
     * Returns null for null or empty input and for malformed JSON. "msg" is not read, so message
     * is not set here.
     */
    public static HomeData parse(String s) {
        HomeData data = null;
        if (!TextUtils.isEmpty(s)) {
            data = new HomeData();
            try {
                JSONObject obj = new JSONObject(s);
                data.code = JsonUtil.optInt(obj, "ret", -1);
                data.last = JsonUtil.optLong(obj, "last", 0);
                // getJSONArray throws if "banner" exists but is not an array, and that nulls the
                // whole response. A banner array with one bad element instead leaves banner null
                // while the rest still parses, because parseArray catches its own exception.
                if (obj.has("banner")) {
                    JSONArray bannerArray = obj.getJSONArray("banner");
                    data.banner = BannerItem.parseArray(bannerArray);
                }
                if (obj.has("hot")) {
                    JSONObject hotObj = obj.getJSONObject("hot");
                    HotSection section = new HotSection();
                    section.title = JsonUtil.optString(hotObj, "title", "");
                    // The expand object is optional. Without it, text and ctrlParam stay null and
                    // ctrlType stays 0, unlike the empty-string fallbacks used when expand is
                    // present.
                    if (hotObj.has("expand")) {
                        JSONObject expandObj = hotObj.getJSONObject("expand");
                        section.text = JsonUtil.optString(expandObj, "text", "");
                        section.ctrlType = JsonUtil.optInt(expandObj, "ctrltype", 0);
                        section.ctrlParam = JsonUtil.optString(expandObj, "ctrlparam", "");
                    }
                    if (hotObj.has("items")) {
                        JSONArray items = hotObj.getJSONArray("items");
                        section.items = BannerItem.parseArray(items);
                    }
                    data.hot = section;
                }
                if (obj.has("rank")) {
                    JSONObject rankObj = obj.getJSONObject("rank");
                    RankSection section = new RankSection();
                    section.title = JsonUtil.optString(rankObj, "title", "");
                    // Same rule as for the hot section: a rank without "expand" keeps null text
                    // and ctrlParam.
                    if (rankObj.has("expand")) {
                        JSONObject expandObj = rankObj.getJSONObject("expand");
                        section.text = JsonUtil.optString(expandObj, "text", "");
                        section.ctrlType = JsonUtil.optInt(expandObj, "ctrltype", 0);
                        section.ctrlParam = JsonUtil.optString(expandObj, "ctrlparam", "");
                    }
                    if (rankObj.has("items")) {
                        JSONArray items = rankObj.getJSONArray("items");
                        // Rank items are parsed here into AppInfo; json keeps the item's raw text
                        // and index its array position. A non-object element throws and discards
                        // the whole response.
                        section.items = new AppInfo[items.length()];
                        // These item keys differ from the banner format: "name" fills title,
                        // "logo" fills logoUrl, "downurl" fills downloadUrl and "summary" fills
                        // text.
                        for (int i=0;i<items.length();++i) {
                            JSONObject itemObj = items.getJSONObject(i);
                            section.items[i] = new AppInfo();
                            section.items[i].appId = JsonUtil.optInt(itemObj, "appid", 0);
                            section.items[i].title = JsonUtil.optString(itemObj, "name", "");
                            section.items[i].logoUrl = JsonUtil.optString(itemObj, "logo", "");
                            section.items[i].downloadUrl = JsonUtil.optString(itemObj, "downurl", "");
                            section.items[i].bootParam = JsonUtil.optString(itemObj, "bootparam", "");
                            section.items[i].size = JsonUtil.optInt(itemObj, "size", 0);
                            section.items[i].text = JsonUtil.optString(itemObj, "summary", "");
                            section.items[i].json = itemObj.toString();
                            section.items[i].index = i;
                        }
                    }
                    data.rank = section;
                }
            } catch (JSONException ignore) {
                // A response whose earlier sections parsed fine is still lost if a later one
                // fails. For example, a valid "banner" followed by a "rank" that is not an object
                // gives null.
                data = null;
            }
        }

        return data;
    }

}
