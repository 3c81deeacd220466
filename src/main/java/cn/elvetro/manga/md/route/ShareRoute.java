/*
 * Opens ActivityShare with the share way, title, text, image and URL that ShareInfo.parse reads
 * from data.
 */
package cn.elvetro.manga.md.route;

import cn.elvetro.manga.logic.ShareInfo;
import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.activity.ActivityShare;
import cn.elvetro.manga.md.model.json.JsonMap;

public class ShareRoute extends Route {

    private ShareInfo shareInfo;

    public ShareRoute(String data, JsonMap params) {
        super(data, params);
        shareInfo = ShareInfo.parse(data);
        // A null result adds no extras and makes the route unavailable; the route is also
        // unavailable on the official version.
        if (shareInfo != null) {
            putInt("way", shareInfo.way);
            putString("title", shareInfo.title);
            putString("text", shareInfo.text);
            putString("image", shareInfo.image);
            putString("url", shareInfo.url);
        }
    }

    @Override
    protected Class<?> getActivityClass() {
        return ActivityShare.class;
    }

    @Override
    public boolean isAvailable() {
        return !VersionType.isOfficialVersion() && shareInfo != null;
    }
}
