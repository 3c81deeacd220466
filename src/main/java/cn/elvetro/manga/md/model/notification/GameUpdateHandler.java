/*
 * Builds an app update alert from the id, version and name given at construction. A tap opens
 * ActivityApp for that app id.
 */
package cn.elvetro.manga.md.model.notification;

import android.content.Intent;

import cn.elvetro.manga.ui.ActivityApp;
import cn.elvetro.wbk.ui.R;

public class GameUpdateHandler implements Notifier.Handler {

    private int appId;
    private int versionCode;
    private String appName;

    /**
     * Private, so the three values are always supplied.
     */
    private GameUpdateHandler() {}

    public GameUpdateHandler(int appId, int versionCode, String appName) {
        this.appId = appId;
        this.versionCode = versionCode;
        this.appName = appName;
    }

    @Override
    public boolean handle(Notifier notifier) {
        NotificationData data = notifier.getData();
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(notifier.getContext(), ActivityApp.class);
        intent.putExtra("appid", appId);
        data.notifyId = 107;
        data.title = notifier.getContext().getString(R.string.notifyUpdateAppTitle);
        // versionCode is turned into a string first, so the tips string gets two string arguments:
        // the app name and the version.
        data.text = notifier.getContext().getString(R.string.notifyUpdateAppTips, appName, String.valueOf(versionCode));
        notifier.withId(data.notifyId, intent);
        return true;
    }
}
