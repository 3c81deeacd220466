/*
 * Opens ActivitySystemMessage with only the extras copied from params, and is available only when
 * the build is not the official version.
 */
package cn.elvetro.manga.md.route;

import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.activity.ActivitySystemMessage;
import cn.elvetro.manga.md.model.json.JsonMap;

public class SystemMessageRoute extends Route {
    public SystemMessageRoute(String data, JsonMap params) {
        super(data, params);
    }

    @Override
    protected Class<?> getActivityClass() {
        return ActivitySystemMessage.class;
    }

    @Override
    public boolean isAvailable() {
        return !VersionType.isOfficialVersion();
    }
}
