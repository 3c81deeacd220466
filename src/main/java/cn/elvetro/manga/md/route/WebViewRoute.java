/*
 * Opens the in-app web view for data of the form "url,title", using the HD activity on the
 * official version.
 */
package cn.elvetro.manga.md.route;

import android.text.TextUtils;

import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.model.json.JsonMap;
import cn.elvetro.manga.ui.ActivityWebView;
import cn.elvetro.manga.ui.hd.HDActivityWebView;

public class WebViewRoute extends Route {
    private String url;
    private String title;

    public WebViewRoute(String data, JsonMap params) {
        super(data, params);

        if (!TextUtils.isEmpty(data)) {
            // The split is on every comma, so a URL containing a comma is cut at the first one. A
            // missing title becomes "", and empty data leaves url null, making the route
            // unavailable.
            String[] s = data.split(",");
            url = s[0];
            title = s.length >= 2 ? s[1] : "";
            boolean officialVersion = VersionType.isOfficialVersion();
            if (officialVersion) {
            }

            putString("key_url", url);
            putString("key_title", title);
            putInt("key_flag", 0);
        }
    }

    @Override
    protected Class<?> getActivityClass() {
        return VersionType.isOfficialVersion() ? HDActivityWebView.class : ActivityWebView.class;
    }

    @Override
    public boolean isAvailable() {
        return url != null;
    }
}
