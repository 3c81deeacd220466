/*
 * Opens ActivityVip with the id from data as the "id" extra. Availability depends only on the
 * build not being the official version.
 */
package cn.elvetro.manga.md.route;

import android.text.TextUtils;

import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.activity.ActivityVip;
import cn.elvetro.manga.md.model.json.JsonMap;

public class VipRoute extends Route {
    private int vipId = 0;

    public VipRoute(String data, JsonMap params) {
        super(data, params);

        if (!TextUtils.isEmpty(data)) {
            try {
                // A non-number still puts id 0, and the route remains available.
                vipId = Integer.valueOf(data);
            } catch (NumberFormatException e) {
                vipId = 0;
            }
            putInt("id", vipId);
        }
    }

    @Override
    protected Class<?> getActivityClass() {
        return ActivityVip.class;
    }

    @Override
    public boolean isAvailable() {
        return !VersionType.isOfficialVersion();
    }
}
