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
        PostAuthor userInfo2 = null;
        try {
            userInfo2 = new PostAuthor();
            userInfo2.uid = json.getInt("uid");
            userInfo2.avatar = json.getString("avatar");
            userInfo2.name = json.getString("name");
            userInfo2.verified = json.getString("v");
            userInfo2.mask = json.getInt("mask");
            userInfo2.gender = json.getInt("gender");

        } catch (JSONException exception) {
            ThrowableExtension.printStackTrace(exception);
        }
        return userInfo2;
    }
}
