/*
 * Opens ActivitySearch with only the extras copied from params; unavailable on the official
 * version.
 */
package cn.elvetro.manga.md.route;

import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.activity.ActivitySearch;
import cn.elvetro.manga.md.model.json.JsonMap;

public class SearchRoute extends Route {
    public SearchRoute(String data, JsonMap params) {
        super(data, params);
    }

    @Override
    protected Class<?> getActivityClass() {
        return ActivitySearch.class;
    }

    @Override
    public boolean isAvailable() {
        return !VersionType.isOfficialVersion();
    }
}
