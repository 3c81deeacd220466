/*
 * Opens a category listing from data of the form "func,param[,title]". It uses the HD grid
 * activity on the official version and ActivityCategory otherwise.
 */
package cn.elvetro.manga.md.route;

import android.text.TextUtils;

import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.model.json.JsonMap;
import cn.elvetro.manga.ui.ActivityCategory;
import cn.elvetro.manga.ui.hd.HDActivityMangaCategoryGrid;

public class CategoryRoute extends Route {
    private boolean valid;

    public CategoryRoute(String data, JsonMap params) {
        super(data, params);

        valid = true;
        // Data without a comma marks the route unavailable and adds no extras.
        if (this.data != null && !this.data.equals("") && this.data.contains(",")) {
            String title = null;
            boolean officialVersion = VersionType.isOfficialVersion();
            // The -1 limit keeps trailing empty fields, so "3,abc," yields three fields with an
            // empty title slot.
            String[] s = this.data.split(",", -1);
            if (officialVersion) {
            }

            // The title comes from a non-empty third field, then from params' "title", then from
            // the param field. "3,abc" with no params leaves the title null.
            if (s.length >= 3 && !TextUtils.isEmpty(s[2])) {
                title = s[2];
            } else if (this.params != null) {
                title = this.params.optString("title", null);
                if (TextUtils.isEmpty(title)) {
                    title = s[1];
                }
            }
            putInt("func", Integer.valueOf(s[0]));
            putString("param", s[1]);
            putString("title", title);
        } else {
            valid = false;
        }
    }

    @Override
    protected Class<?> getActivityClass() {
        return VersionType.isOfficialVersion() ? HDActivityMangaCategoryGrid.class
                : ActivityCategory.class;
    }

    @Override
    public boolean isAvailable() {
        return valid;
    }
}
