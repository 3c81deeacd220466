/*
 * Notification data that can create its own sender, plus a fluent Builder. The Builder fills the
 * type, payload and vibrate, light and sound switches on one request, then hands it and a handler
 * to a new NotificationSender.
 */
package cn.elvetro.manga.md.model.notification;

import android.content.Context;

import org.json.JSONObject;

public class NotificationRequest extends NotificationData {

    public NotificationRequest() {}

    public NotificationRequest(JSONObject json) {
        super(json);
    }

    public NotificationSender createNotification(Context context, Notifier.Handler handler) {
        return new NotificationSender(context, this, handler);
    }

    public static class Builder {

        /**
         * Each Builder owns a single request, so calling build twice gives two senders that share
         * the same data object.
         */
        private NotificationRequest request = new NotificationRequest();
        private Context context;

        /**
         * The type is required at construction, though setType can still overwrite it later.
         */
        public Builder(Context context, String type) {
            this.context = context;
            setType(type);
        }

        /**
         * Fields never set on the builder keep whatever NotificationData gives a new instance.
         */
        public NotificationSender build(Notifier.Handler handler) {
            return request.createNotification(context, handler);
        }

        public Builder setData(Object data) {
            request.custom = data;
            return this;
        }

        public Builder setType(String type) {
            request.type = type;
            return this;
        }

        public Builder setPlayVibrate(boolean playVibrate) {
            request.playVibrate = playVibrate;
            return this;
        }

        public Builder setPlayLights(boolean playLights) {
            request.playLights = playLights;
            return this;
        }

        public Builder setPlaySound(boolean playSound) {
            request.playSound = playSound;
            return this;
        }

    }
}
