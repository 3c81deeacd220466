/*
 * Opens ActivityRecommendMore for a section id in data, with refer fields and a title taken from
 * params.
 */
package cn.elvetro.manga.md.route;

import android.text.TextUtils;

import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.activity.ActivityRecommendMore;
import cn.elvetro.manga.md.model.json.JsonMap;

public class RecommendMoreRoute extends Route {
    private int sectionId = 0;

    public RecommendMoreRoute(String data, JsonMap params) {
        super(data, params);

        if (!TextUtils.isEmpty(data)) {
            try {
                sectionId = Integer.valueOf(data);
            } catch (NumberFormatException e) {
                sectionId = 0;
            }
            // Set only for non-empty data; a non-number yields 0. isAvailable needs both a
            // positive id and a non-official version.
            putInt("sid", sectionId);
            if (params != null) {
                putInt("refer", params.optInt("refer", 0));
                putString("refer_param", params.optString("refer_param", ""));
                // Missing keys fall back to 0 or the empty string.
                putString("title", params.optString("title", ""));
            }
        }
    }

    @Override
    protected Class<?> getActivityClass() {
        return ActivityRecommendMore.class;
    }

    @Override
    public boolean isAvailable() {
        return !VersionType.isOfficialVersion() && sectionId > 0;
    }
}
