/*
 * Treats data as JSON describing a notification and shows that notification instead of opening an
 * activity.
 */
package cn.elvetro.manga.md.route;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.md.model.json.JsonMap;
import cn.elvetro.manga.md.model.notification.IntentActionHandler;
import cn.elvetro.manga.md.model.notification.NotificationRequest;

public class JsonRoute extends Route {
    private String json;

    public JsonRoute(String data, JsonMap params) {
        super(data, params);
        json = data;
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

        try {
            JSONObject jsonInfo = new JSONObject(json);
            NotificationRequest notificationRequest = new NotificationRequest(
                    jsonInfo);
            notificationRequest.createNotification(context,
                    new IntentActionHandler()).show();
        } catch (JSONException e) {
            // Malformed JSON makes start report false; other exceptions are not caught here.
            return false;
        }
        return true;
    }

    @Override
    public boolean isAvailable() {
        return !TextUtils.isEmpty(json);
    }
}
