/*
 * Reads a routing instruction from the custom payload and attaches a matching launch intent to a
 * notification with a random id. The payload may be a JsonMap, a JSONObject or a JSON string.
 * Anything else, or a string that fails to parse, leaves the notification without an intent.
 */
package cn.elvetro.manga.md.model.notification;

import android.content.Intent;

import cn.elvetro.manga.logic.PackageNameHolder;
import cn.elvetro.manga.md.route.Route;
import cn.elvetro.manga.md.route.RouteFactory;
import cn.elvetro.manga.md.model.json.JsonMap;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class IntentActionHandler implements Notifier.Handler {

	@Override
	public boolean handle(Notifier notifier) {
		NotificationData data = notifier.getData();
		JsonMap json;
		if (data.custom instanceof JsonMap) {
			json = (JsonMap) data.custom;
		} else if (data.custom instanceof JSONObject) {
			json = new JsonMap((JSONObject) data.custom);
		} else if (data.custom instanceof String) {
			try {
				json = new JsonMap(new JSONObject((String) data.custom));
			} catch (JSONException e) {
				json = null;
			}
		} else {
			json = null;
		}

		// The route comes from the "buka_intent" map. ctrl_type must be positive and ctrl_param
		// present; otherwise nothing is attached and the method still returns true.
		if (json != null) {
			JsonMap intent = json.optMap("buka_intent");
			if (intent != null) {
				int ctrlType = intent.optInt("ctrl_type", 0);
				String ctrlParam = intent.optString("ctrl_param", null);
				JsonMap extras = intent.optMap("extras");
				if (ctrlType > 0 && ctrlParam != null) {
                    Intent notifyIntent;
                    Route route = RouteFactory.createRoute(ctrlType, ctrlParam, extras);
                    // A null route from RouteFactory is the only case that makes the handler
                    // return false.
                    if (route == null)
                        return false;
                    // An available route supplies its own intent after prepareIntent, and setFlags
                    // then replaces its flags with NEW_TASK alone. Otherwise the app's launcher
                    // intent for the package from PackageNameHolder is used.
                    if (route.isAvailable()) {
                        route.prepareIntent(notifier.getContext());
                        notifyIntent = route.getIntent();
                        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        notifyIntent = notifier.getContext().getPackageManager().
                                getLaunchIntentForPackage(PackageNameHolder.getPackageName());
                        if (notifyIntent != null) {
                            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        }
                    }

                    data.notifyId = notifier.randomNotifyId();
                    // requestCode 取当前秒数加随机偏移
                    int requestCode = Integer.valueOf(String
                            .valueOf(System.currentTimeMillis() / 1000L))
                            .intValue()
                            + new Random(System.currentTimeMillis()).nextInt(9999);
                    // The offset is 0 to 9998, from a Random seeded with the same millisecond
                    // clock, and the seconds reach an int through a decimal string. 5,000,250 ms
                    // gives 5000, and an offset of 42 makes request code 5042, which is passed
                    // with the intent through withIntent instead of withId.
                    notifier.withIntent(data.notifyId, requestCode, notifyIntent);
                }
			}
		}
		return true;
	}
}
