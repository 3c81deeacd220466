/*
 * Maps one feed entry JSON object onto fields, including optional string arrays for pictures and
 * tags. FeedSection.parse and FeedSectionPage.parse call it for each element of their "items"
 * arrays.
 */
package cn.elvetro.manga.md.model.k.b;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 独立的内容
 */
public class FeedItem {
    public int type;
    public int id;
    public String title;
    public String subtitle;
    public String summary;
    public int ctrlType;
    public String ctrlParam;
    public String picUrl;
    public int picWidth;
    public int picHeight;
    public int supportSort;
    public int userId;
    public String nickname;
    public String avatar;
    /**
     * Left null when JsonUtil finds no "pics" array. Otherwise it has the same length as the
     * source array.
     */
    public String []pics;
    public String discuss;
    /**
     * Left null when JsonUtil finds no "tags" array. Otherwise it matches the source length
     * element by element.
     */
    public String []tags;
    public int mid;

    /**
     * A null object gives null instead of an empty item. Picture keys use underscores, such as
     * "pic_width", but "ctrltype" and "userid" do not.
     */
    public static FeedItem parse(JSONObject obj) {
        FeedItem s = null;
        if (obj != null) {
            s = new FeedItem();
            s.id = JsonUtil.optInt(obj, "id", 0);
            s.type = JsonUtil.optInt(obj, "type", 0);
            s.title = JsonUtil.optString(obj, "title", "");
            s.subtitle = JsonUtil.optString(obj, "subtitle", "");
            s.summary = JsonUtil.optString(obj, "summary", "");
            s.ctrlType = JsonUtil.optInt(obj, "ctrltype", 0);
            s.ctrlParam = JsonUtil.optString(obj, "ctrlparam", "");
            s.picUrl = JsonUtil.optString(obj, "pic_url", "");
            // Picture size falls back to 0 when absent, unlike BannerItem, which uses 100.
            s.picWidth = JsonUtil.optInt(obj, "pic_width", 0);
            s.picHeight = JsonUtil.optInt(obj, "pic_height", 0);
            s.supportSort = JsonUtil.optInt(obj, "supportsort", 0);
            s.userId = JsonUtil.optInt(obj, "userid", 0);
            s.nickname = JsonUtil.optString(obj, "nickname", "");
            s.avatar = JsonUtil.optString(obj, "avatar", "");
            JSONArray pics = JsonUtil.optJSONArray(obj, "pics");
            if (pics != null) {
                s.pics = new String[pics.length()];
                for (int i=0;i<pics.length();++i) {
                    // Each slot gets JsonUtil's string for that index with an empty-string
                    // fallback, so indexes stay aligned with the source array.
                    s.pics[i] = JsonUtil.optString(pics, i, "");
                }
            }
            s.discuss = JsonUtil.optString(obj, "discuss", "");
            JSONArray tags = JsonUtil.optJSONArray(obj, "tags");
            if (tags != null) {
                s.tags = new String[tags.length()];
                for (int i=0;i<tags.length();++i) {
                    s.tags[i] = JsonUtil.optString(tags, i, "");
                }
            }
            s.mid = JsonUtil.optInt(obj, "mid", 0);
        }
        return s;
    }
}
