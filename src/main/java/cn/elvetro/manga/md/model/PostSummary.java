/*
 * Reads one post's list data from a JSON object: id, trimmed title, time strings, summary, counts,
 * a top flag and thumbnail urls. Failures are caught and printed, and the partly filled object is
 * still returned.
 */
package cn.elvetro.manga.md.model;

import cn.elvetro.manga.util.JsonUtil;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostSummary {
    public int id;
    public String title;
    public String timeText;
    public String time;
    public String summary;
    public String hitsText;
    public int likes;
    public int comments;
    public boolean liked;
    public boolean top;
    public String[] thumbnails;

    public static PostSummary fromJson(JSONObject object) {
        PostSummary post = null;
        try {
            post = new PostSummary();
            post.id = JsonUtil.optInt(object, "id", 0);
            String title=JsonUtil.optString(object, "title", "").trim();
            post.title = title;
            post.top = JsonUtil.optInt(object, "top", 0) == 1;
            post.timeText = JsonUtil.optString(object, "time_text", "");
            post.time = JsonUtil.optString(object, "time", "");
            post.summary = JsonUtil.optString(object, "summary", "");
            post.likes = JsonUtil.optInt(object, "likes", 0);
            post.comments = JsonUtil.optInt(object, "comments", 0);
            // Falls back to the string 0, not an empty string, when hits_text is missing.
            post.hitsText=JsonUtil.optString(object, "hits_text", "0");

            // thumbnails is required: getJSONArray throws when it is absent, leaving thumbnails
            // null and skipping the liked flag below, which then stays false.
            JSONArray thumbs = object.getJSONArray("thumbnails");
            post.thumbnails = new String[thumbs.length()];
            // The loop runs over the new array's length, which equals the JSON array's length; for
            // example, two urls fill indices 0 and 1.
            for (int i = 0; i < post.thumbnails.length; i++) {
                post.thumbnails[i] = thumbs.getString(i);
            }
            post.liked = JsonUtil.optInt(object, "liked", 0) == 1;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return post;
    }
}
