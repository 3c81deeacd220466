/*
 * Opens ActivityAppCategory for the category id in the first comma-separated field of data.
 */
package cn.elvetro.manga.md.route;

import android.text.TextUtils;

import cn.elvetro.manga.md.model.json.JsonMap;
import cn.elvetro.manga.ui.ActivityAppCategory;

public class AppCategoryRoute extends Route {
    private int categoryId = 0;

    public AppCategoryRoute(String data, JsonMap params) {
        super(data, params);

        if (!TextUtils.isEmpty(data)) {
            String[] s = data.split(",");
            try {
                categoryId = Integer.valueOf(s[0]);
            } catch (NumberFormatException e) {
                categoryId = 0;
            }

            // clsid is set only for non-empty data. "7,x" gives 7, while a non-number gives 0,
            // which isAvailable rejects.
            putInt("clsid", categoryId);
        }
    }

    @Override
    protected Class<?> getActivityClass() {
        return ActivityAppCategory.class;
    }

    @Override
    public boolean isAvailable() {
        return categoryId > 0;
    }
}
