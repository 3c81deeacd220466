/*
 * Opens the URL in data either in the app's web view activity or, when it carries an external-open
 * marker, through an ACTION_VIEW intent that the system resolves.
 */
package cn.elvetro.manga.md.route;

import android.content.Context;
import android.net.Uri;

import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.model.json.JsonMap;
import cn.elvetro.manga.ui.ActivityWebView;
import cn.elvetro.manga.ui.hd.HDActivityWebView;

public class UrlRoute extends Route {
    private String url = null;

    // Set when the URL asks to be opened in an external browser
    private boolean openExternal = false;

    public UrlRoute(String data, JsonMap params) {
        super(data, params);

        if (data != null) {
            url = data;
            if (url.contains("_open_mode=_external")) {
                // The marker is removed wherever it appears, e.g. "page?id=1&_open_mode=_external"
                // becomes "page?id=1&".
                url = url.replaceAll("_open_mode=_external", "");
                openExternal = true;
            }
        }
    }

    @Override
    protected Class<?> getActivityClass() {
        return VersionType.isOfficialVersion() ? HDActivityWebView.class : ActivityWebView.class;
    }

    @Override
    public void prepareIntent(Context context) {
        if (openExternal) {
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
        } else {
            intent.setClass(context, getActivityClass());
            boolean officialVersion = VersionType.isOfficialVersion();
            if (officialVersion) {
            }

            putString("key_url", url);
        }
    }

    @Override
    public boolean isAvailable() {
        return url != null;
    }
}
