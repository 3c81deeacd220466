/*
 * Builds a PostDetail from a post-detail response. Author data goes into a ChapterInfo, linked
 * comics become ComicSeries cards, and counts, text and urls fill the remaining fields. parse only
 * turns the text into a JSONObject and hands it to fromJson, returning null when that conversion
 * throws. fromJson catches JSONException itself and returns the partly filled object, so fields
 * read after the failing step keep their defaults.
 */
package cn.elvetro.manga.md.model;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.ImagePathUtil;
import cn.elvetro.manga.util.JsonUtil;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostDetail extends BaseResponse {
    public String title;
    public String summary;
    public String url;
    public String share;
    public String reportUrl;
    public int likes;
    public int comments;
    public boolean liked;
    public ChapterInfo userInfo;
    /**
     * Starts empty and is only appended to, so it holds one card per mangas element in response
     * order.
     */
    public List<ComicSeries> mangas = new ArrayList<ComicSeries>();

    public static PostDetail fromJson(JSONObject object) {
        PostDetail detail = new PostDetail();
        try {
            detail.code = JsonUtil.optInt(object, "ret", -1);
            detail.message = JsonUtil.optString(object, "msg", "");

            ChapterInfo info = new ChapterInfo();
            // A response without "userinfo" leaves userInfo null; the other fields are still filled.
            JSONObject jsonObj = object.optJSONObject("userinfo");
            if (jsonObj != null) {
                info.id = JsonUtil.optInt(jsonObj, "uid", 0);
                info.title = JsonUtil.optString(jsonObj, "avatar", "");
                info.url = JsonUtil.optString(jsonObj, "name", "");
                // time_text and tags are read from the top-level object, not from userinfo, yet
                // they are only read when userinfo exists.
                info.description = JsonUtil.optString(object, "time_text", "");
                if(object.has("tags")) {
                    // getJSONArray throws if tags is not an array, which jumps to the catch and
                    // leaves userInfo, mangas and every later field unset.
                    JSONArray jsontArray = object.getJSONArray("tags");
                    int len = jsontArray.length();
                    info.tags = new String[len];
                    for(int i=0; i<len; i++) {
                        info.tags[i] = jsontArray.getString(i);
                    }
                }
                // Only followed equal to 1 sets enabled; 0, a missing key or any other value
                // clears it.
                int followUid = JsonUtil.optInt(jsonObj, "followed", 0);
                if(followUid == 1) {
                    info.enabled = true;
                }else{
                    info.enabled = false;
                }
                detail.userInfo = info;
            }

            // As with tags, each mangas element must be an object, or the rest of the method is
            // skipped.
            if(object.has("mangas")) {
                JSONArray jsonArr = object.getJSONArray("mangas");
                for(int i=0; i<jsonArr.length(); i++) {
                    JSONObject jsonItem = jsonArr.getJSONObject(i);
                    ComicSeries card = new ComicSeries();
                    card.setMid(JsonUtil.optInt(jsonItem, "mid", 0));
                    card.setName(JsonUtil.optString(jsonItem, "name", ""));
                    card.setAuthor(JsonUtil.optString(jsonItem, "author", ""));
                    // The logo is one string that ImagePathUtil builds from logodir and logo.
                    card.setLogo(ImagePathUtil.appendImageNameLowMemory(
                            JsonUtil.optString(jsonItem, "logodir", ""), JsonUtil.optString(jsonItem, "logo", "")));
                    card.setType(JsonUtil.optInt(jsonItem, "type", 0));
                    detail.mangas.add(card);
                }
            }

            // These fields are read after the nested parsing, so a JSONException in tags or mangas
            // leaves them at their defaults, for example likes 0 and title null.
            detail.likes = JsonUtil.optInt(object, "likes", 0);
            detail.comments = JsonUtil.optInt(object, "comments", 0);
            detail.title = JsonUtil.optString(object, "title", "");
            detail.summary = JsonUtil.optString(object, "summary", "");
            detail.url = JsonUtil.optString(object, "url", "");
            detail.share = JsonUtil.optString(object, "share", "");
            detail.reportUrl = JsonUtil.optString(object, "report_url", "");

            detail.liked = JsonUtil.optInt(object, "liked", 0) == 1;
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return detail;
    }

    /**
     * Returns null when the text cannot be parsed as a JSON object; any other result comes from
     * fromJson, which does not return null.
     */
    public static PostDetail parse(String respJson) {
        PostDetail data = null;
        try {
            data = PostDetail.fromJson(
                    new JSONObject(respJson));
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return data;
    }
}
