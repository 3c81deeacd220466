/*
 * Holds one notification's settings: type, id, ticker, title, text, switches for sound, vibration
 * and lights, auto-cancel, description and a free-form custom payload. All of these are filled in
 * bind, which gives every missing key a default, so both constructors leave each field set.
 * Handlers read and overwrite the public fields before Notifier builds and posts the notification.
 */
package cn.elvetro.manga.md.model.notification;

import cn.elvetro.manga.md.model.json.JsonMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class NotificationData {

    /**
     * These keys are what bind reads from the incoming JSON.
     */
    public static final String FIELD_NOTIFICATION_ID = "notification_id";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_TICKER = "ticker";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_TEXT = "text";
    public static final String FIELD_AUTO_CANCEL = "auto_cancel";
    public static final String FIELD_PLAY_VIBRATE = "play_vibrate";
    public static final String FIELD_PLAY_SOUND = "play_sound";
    public static final String FIELD_PLAY_LIGHTS = "play_lights";
    public static final String FIELD_CUSTOM = "custom";

    /**
     * NoticeHandler writes this into description; Notifier sends description with the tap
     * broadcast and reports it whenever it is not empty.
     */
    public static final String STAT_DESCRIPTION_NOTICE = "notice";

    /**
     * HandlerFactory maps these type values to specific handlers.
     */
    public static final String NOTIFY_TYPE_COMMENT_REPLY = "comment_reply";
    public static final String NOTIFY_TYPE_COMMENT_SUB_REPLY = "comment_sub_reply";
    public static final String NOTIFY_TYPE_COMMENT_LIKE = "comment_like";
    public static final String NOTIFY_TYPE_NEW_FOLLOWER = "new_follower";
    public static final String NOTIFY_TYPE_ARTICLE_MSG = "article_msg";
    public static final String NOTIFY_TYPE_CHAPTER_UPDATE = "chapter_update";

    public String type; // default to normal intent action notification
    /**
     * This is 0 by default; Notifier treats -1 as "do not post" and -2 as "pick a random id".
     */
    public int notifyId;
    public String ticker;
    public String title;
    public String text;
    public boolean playVibrate;
    public boolean playSound;
    public boolean playLights;
    public boolean autoCancel;
    public Object custom; // for further customization, handled by each notify type
    public String description;

    public NotificationData() {
        this.reset();
    }

    public NotificationData(JSONObject json) {
        this.fromJson(json);
    }

    /**
     * Unlike NoticeHandler's private version, this returns an empty JsonMap instead of null when
     * the input is another type or a string that is not valid JSON.
     */
    public static JsonMap toParams(Object customData) {
        JsonMap params = new JsonMap();
        if (customData instanceof JsonMap) {
            params = (JsonMap) customData;
        } else if (customData instanceof JSONObject) {
            params = new JsonMap((JSONObject) customData);
        } else if (customData instanceof String) {
            try {
                JSONObject tmpObject = new JSONObject((String) customData);
                params = new JsonMap(tmpObject);
            } catch (JSONException e) {
            }
        }
        return params;
    }

    public NotificationData reset() {
        return this.bind(new JsonMap());
    }

    public NotificationData fromJson(JSONObject json) {
        return this.bind(new JsonMap(json));
    }

    /**
     * A null map is treated as empty, so every field takes its default: type "default", id 0,
     * empty strings, and true for all four booleans.
     */
    public NotificationData bind(JsonMap params) {
        if (params == null) {
            params = new JsonMap();
        }
        // "default" matches none of the NOTIFY_TYPE values, so HandlerFactory sends it to
        // IntentActionHandler.
        this.type = params.optString(FIELD_TYPE, "default");
        this.notifyId = params.optInt(FIELD_NOTIFICATION_ID, 0);
        this.ticker = params.optString(FIELD_TICKER, "");
        this.title = params.optString(FIELD_TITLE, "");
        this.text = params.optString(FIELD_TEXT, "");
        this.autoCancel = params.optBoolean(FIELD_AUTO_CANCEL, true);
        this.playVibrate = params.optBoolean(FIELD_PLAY_VIBRATE, true);
        this.playSound = params.optBoolean(FIELD_PLAY_SOUND, true);
        this.playLights = params.optBoolean(FIELD_PLAY_LIGHTS, true);
        // custom keeps whatever JsonMap.get returns, and handlers convert it themselves with
        // toParams.
        this.custom = params.get(FIELD_CUSTOM);
        this.description = params.optString(FIELD_DESCRIPTION, "");
        return this;
    }


}
