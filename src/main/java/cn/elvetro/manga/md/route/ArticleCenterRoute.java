/*
 * Opens ActivityArticleCenter with only the extras copied from params, and is available only when
 * VersionType.isOfficialVersion() is false.
 */
package cn.elvetro.manga.md.route;

import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.activity.ActivityArticleCenter;
import cn.elvetro.manga.md.model.json.JsonMap;

public class ArticleCenterRoute extends Route {
    public ArticleCenterRoute(String data, JsonMap params) {
        super(data, params);
    }

    @Override
    protected Class<?> getActivityClass() {
        return ActivityArticleCenter.class;
    }

    @Override
    public boolean isAvailable() {
        return !VersionType.isOfficialVersion();
    }
}
