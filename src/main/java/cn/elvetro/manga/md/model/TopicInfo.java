/*
 * Reads a topic's id, trimmed title, summary and optional thumbnail urls from a JSON object into a
 * Serializable value. Any exception is printed and the partly filled object is returned, so
 * fromJson never returns null.
 */
package cn.elvetro.manga.md.model;

import cn.elvetro.manga.util.JsonUtil;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicInfo implements Serializable{
    public int id;
    public String title;
    public String summary;
    public String[] thumbnails;

    public static TopicInfo fromJson(JSONObject object) {
        TopicInfo topic = new TopicInfo();
        try {
            topic.id = JsonUtil.optInt(object, "id", 0);
            String title=JsonUtil.optString(object, "title", "").trim();
            topic.title = title;
            topic.summary = JsonUtil.optString(object, "summary", "");

            // Unlike in PostSummary, thumbnails is optional here: without the key the array stays
            // null instead of raising an exception.
            if(object.has("thumbnails")) {
                JSONArray thumbs = object.getJSONArray("thumbnails");
                topic.thumbnails = new String[thumbs.length()];
                for (int i = 0; i < topic.thumbnails.length; i++) {
                    topic.thumbnails[i] = thumbs.getString(i);
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return topic;
    }
}
