/*
 * Opens ActivityGoodsList with only the extras copied from params; unavailable on the official
 * version.
 */
package cn.elvetro.manga.md.route;

import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.model.json.JsonMap;
import cn.elvetro.manga.ui.ActivityGoodsList;

public class GoodsListRoute extends Route {
    public GoodsListRoute(String data, JsonMap params) {
        super(data, params);
    }

    @Override
    protected Class<?> getActivityClass() {
        return ActivityGoodsList.class;
    }

    @Override
    public boolean isAvailable() {
        return !VersionType.isOfficialVersion();
    }
}
