/*
 * Turns one article JSON object into a flat ArticleInfo. Top-level keys fill the article, author
 * and text fields, and the manga fields come from a nested "mangainfo" object. Each lookup goes
 * through JsonUtil with a default of 0 or "", so a missing key gives that default instead of an
 * error.
 */
package cn.elvetro.manga.md.model.article;

import cn.elvetro.manga.util.ImagePathUtil;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleInfo {

    public int articleId;
    public int mangaId;
    public int chapterId;
    public String mangaName;
    public String logoUrl;
    public String logoDir;
    public int lastUpdateChapterId;
    public String lastUpdateTimeText;
    public int readMode;

    public String title;
    public String subtitle;
    public String[] pics;

    public int userId;
    public String nickname;
    public String avatar;

    public String discuss;
    public String preview;

    /**
     * Returns null only for a null input and an object otherwise. When "mangainfo" is absent, the
     * six manga fields keep Java defaults (null strings, 0 ints), not the "" and 0 defaults used
     * for the other fields.
     */
    public static ArticleInfo parse(JSONObject json) {
        if (json == null)
            return null;
        ArticleInfo info = new ArticleInfo();
        info.articleId = JsonUtil.optInt(json, "id", 0);
        info.mangaId = JsonUtil.optInt(json, "mid", 0);
        info.chapterId = JsonUtil.optInt(json, "cid", 0);
        JSONObject mangaJson = JsonUtil.optJSONObject(json, "mangainfo");
        if (mangaJson != null) {
            info.mangaName = JsonUtil.optString(mangaJson, "name", "");
            info.logoUrl = JsonUtil.optString(mangaJson, "logo", "");
            // The raw "logodir" value, or "" when it is missing, passes through
            // ImagePathUtil.ensureTrailingSlash before it is stored.
            info.logoDir = ImagePathUtil.ensureTrailingSlash(JsonUtil.optString(mangaJson, "logodir", ""));
            info.lastUpdateChapterId = JsonUtil.optInt(mangaJson, "lastupcid", 0);
            info.lastUpdateTimeText = JsonUtil.optString(mangaJson, "lastuptimeex", "");
            info.readMode = JsonUtil.optInt(mangaJson, "readmode3", 0);
        }
        info.title = JsonUtil.optString(json, "title", "");
        info.subtitle = JsonUtil.optString(json, "subtitle", "");
        JSONArray picListJson = JsonUtil.optJSONArray(json, "pics");
        // Without a "pics" array, pics stays null. With one, pics has the same length; a 3-element
        // array gives a pics of length 3, and each slot is read by index with "" as the default.
        if (picListJson != null) {
            final int count = picListJson.length();
            info.pics = new String[count];
            for (int i=0; i<count; ++i) {
                info.pics[i] = JsonUtil.optString(picListJson, i, "");
            }
        }
        info.userId = JsonUtil.optInt(json, "userid", 0);
        info.nickname = JsonUtil.optString(json, "nickname", "");
        info.avatar = JsonUtil.optString(json, "avatar", "");
        info.discuss = JsonUtil.optString(json, "discuss", "");
        info.preview = JsonUtil.optString(json, "preview", "");
        return info;
    }

}
