package cn.elvetro.manga.md.model.seat;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import org.json.JSONException;
import org.json.JSONObject;

public class PostAuthor {
    public int uid;
    public String avatar;
    public String name;
    public String verified;
    public int mask;
    public int gender;

    /**
     * All keys are required. The first missing or mistyped key leaves the remaining fields at
     * their defaults. The object is still returned and is never null.
     */
    public static PostAuthor fromJson(JSONObject json) {
        PostAuthor author = null;
        try {
            author = new PostAuthor();
            author.uid = json.getInt("uid");
            author.avatar = json.getString("avatar");
            author.name = json.getString("name");
            author.verified = json.getString("v");
            author.mask = json.getInt("mask");
            author.gender = json.getInt("gender");

        } catch (JSONException exception) {
            ThrowableExtension.printStackTrace(exception);
        }
        return author;
    }
}
