/*
 * Opens ActivityVipTasks for a task id in data; the route is available only with a positive id on
 * a non-official build.
 */
package cn.elvetro.manga.md.route;

import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.activity.ActivityVipTasks;
import cn.elvetro.manga.md.model.json.JsonMap;

public class VipTasksRoute extends Route {
    private int taskId;

    public VipTasksRoute(String data, JsonMap params) {
        super(data, params);

        if (!TextUtils.isEmpty(data)) {
            try {
                taskId = Integer.valueOf(data);
                // Put only after a successful parse. On failure the stack trace is printed and
                // taskId keeps its default 0, which isAvailable rejects.
                putInt("id", taskId);
            } catch (NumberFormatException e) {
                ThrowableExtension.printStackTrace(e);
            }

        }
    }

    @Override
    protected Class<?> getActivityClass() {
        return ActivityVipTasks.class;
    }

    @Override
    public boolean isAvailable() {
        return !VersionType.isOfficialVersion() && taskId > 0;
    }
}
