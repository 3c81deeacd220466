/*
 * Opens ActivityApp for the app id in data, with refer fields copied from params; the route is
 * always available.
 */
package cn.elvetro.manga.md.route;

import cn.elvetro.manga.md.model.json.JsonMap;
import cn.elvetro.manga.ui.ActivityApp;

public class AppRoute extends Route {
    public AppRoute(String data, JsonMap params) {
        super(data, params);

        try {
            // Integer.valueOf throws NumberFormatException for null or non-numeric data, so appid
            // is then left unset rather than set to 0.
            putInt("appid", Integer.valueOf(data));
        } catch (NumberFormatException ignored) {
        }
        if (params != null) {
            putInt("ref", params.optInt("refer", 0));
            putString("ref_param", params.optString("refer_param", ""));
        }
    }

    @Override
    protected Class<?> getActivityClass() {
        return ActivityApp.class;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
