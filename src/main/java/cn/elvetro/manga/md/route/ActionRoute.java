/*
 * Route that hands an action and an optional parameter to ActivityLauncher.downloadFile instead of
 * opening an activity.
 */
package cn.elvetro.manga.md.route;

import android.content.Context;
import android.text.TextUtils;

import cn.elvetro.manga.logic.ActivityLauncher;
import cn.elvetro.manga.md.model.json.JsonMap;

public class ActionRoute extends Route {
    private String action;
    private String param;

    public ActionRoute(String data, JsonMap params) {
        super(data, params);

        if (!TextUtils.isEmpty(data)) {
            // Only the first two comma-separated fields count, so "a,b,c" gives action "a" and
            // param "b". Trailing empty fields are dropped, so "a," leaves param null.
            String[] s = data.split(",");
            action = s[0];
            param = null;
            if (s.length > 1) {
                param = s[1];
            }
        }
    }

    @Override
    protected Class<?> getActivityClass() {
        return null;
    }

    @Override
    public boolean start(Context context) {
        if (!isAvailable()) {
            return false;
        }
        ActivityLauncher.downloadFile(context, action, param);

        return true;
    }

    @Override
    public boolean isAvailable() {
        return !TextUtils.isEmpty(action);
    }
}
