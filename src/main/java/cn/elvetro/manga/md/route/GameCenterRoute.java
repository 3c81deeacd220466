/*
 * Opens ActivityGameCenter, carrying only the extras copied from params; unavailable on the
 * official version.
 */
package cn.elvetro.manga.md.route;

import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.activity.ActivityGameCenter;
import cn.elvetro.manga.md.model.json.JsonMap;

public class GameCenterRoute extends Route {
    public GameCenterRoute(String data, JsonMap params) {
        super(data, params);
    }

    @Override
    protected Class<?> getActivityClass() {
        return ActivityGameCenter.class;
    }

    @Override
    public boolean isAvailable() {
        return !VersionType.isOfficialVersion();
    }
}
