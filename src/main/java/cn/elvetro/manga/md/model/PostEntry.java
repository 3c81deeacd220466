/*
 * Pairs a PostSummary, read from the post object itself, with a PostAuthor read from the nested
 * userinfo object.
 */
package cn.elvetro.manga.md.model;

import cn.elvetro.manga.md.model.seat.PostAuthor;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONObject;

/**
 * 一个Post对象，包含post信息和作者信息
 */
public class PostEntry {
    public PostSummary post;
    public PostAuthor author;

    public static PostEntry fromJson(JSONObject object) {
        PostEntry entry = null;
        try {
            entry = new PostEntry();
            entry.post = PostSummary.fromJson(object);
            // getJSONObject throws when userinfo is missing; the exception is caught, so the entry
            // still comes back non-null with post set and author null.
            entry.author = PostAuthor.fromJson(object.getJSONObject("userinfo"));
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return entry;
    }
}
