/*
 * Reports a "user_guide" stat event with the gender and the tags joined by commas; for example,
 * ["a", "b"] becomes "a,b".
 */
package cn.elvetro.manga.md.stat;

import android.text.TextUtils;

import java.util.List;

public class UserGuideEvent extends BaseEvent {
    public UserGuideEvent(int gender, List<String> tags) {
        putInt("gender", gender);
        putString("tags", TextUtils.join(",", tags));
    }

    @Override
    public String getName() {
        return "user_guide";
    }
}
