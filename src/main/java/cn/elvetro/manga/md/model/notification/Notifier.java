/*
 * Builds and posts one Android notification from a NotificationData. show first lets the optional
 * Handler rewrite the data and attach a tap intent through withId or withIntent. It posts only if
 * the handler returns true and the id is not INVALID_NOTIFY_ID. A tap goes through a broadcast
 * limited to this app's package, which carries the target intent, the notify id and the report
 * description. A pending intent set before show is used when the notification is built, and one
 * set later is written into the stored notification object.
 */
package cn.elvetro.manga.md.model.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.elvetro.manga.logic.StatEvents;
import cn.elvetro.manga.md.image.NotificationPermission;
import cn.elvetro.wbk.ui.R;

import java.util.Random;

public class Notifier {
    /**
     * NoticeHandler adds SYSTEM_NOTIFY_ID_BASE to its ids, and randomNotifyId draws ids from
     * APP_NOTIFY_ID_BASE up to APP_NOTIFY_ID_BASE + 999998.
     */
    public static final int SYSTEM_NOTIFY_ID_BASE = 1000000;
    public static final int APP_NOTIFY_ID_BASE = 9000000;
    /**
     * This is the value of the _type extra, and it marks the broadcast as carrying an intent to
     * launch.
     */
    protected static final String BR_ACTION_TYPE_INTENT = "_type_intent";
    /**
     * show gives these ids special meaning: -1 stops the notification from being posted, and -2 is
     * replaced with a random id.
     */
    public static final int INVALID_NOTIFY_ID = -1;
    static final int RANDOM_NOTIFY_ID = -2;


    /**
     * show calls this before anything is built, and returning false cancels the notification. A
     * handler may change getData() and set the pending intent.
     */
    public interface Handler {
        public boolean handle(Notifier notifier);
    }

    protected Context context;
    protected NotificationData data;
    protected Notification notification;
    protected PendingIntent pendingIntent;
    protected Handler handler;

    public Notifier(Context context, NotificationData notificationData) {
        this.context = context;
        setData(notificationData);
    }

    public Notifier(Context context, NotificationData notificationData,
                    Handler handler) {
        this.context = context;
        setData(notificationData);
        setHandler(handler);
    }

    /**
     * The target intent is wrapped in a broadcast so a receiver in this package decides what to
     * launch. data.description is read at this point, so a handler must set it before calling
     * withId. FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the
     * same request code.
     */
    private PendingIntent createBroadcast(int notifyId, int requestCode, Intent intent) {
        Intent brIntent = new Intent("cn.elvetro.manga.ui.Intent.ACTION_NOTIFICATION");
        brIntent.setPackage(context.getPackageName());
        brIntent.putExtra("_type", BR_ACTION_TYPE_INTENT);
        brIntent.putExtra("_intent", intent);
        brIntent.putExtra("_notify_id", notifyId);
        brIntent.putExtra("_report", data.description);

        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, brIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return pi;
    }

    /**
     * Reads data at build time. When the user's soundAndVibration preference is off, it clears
     * playVibrate and playSound on the shared data object itself. Auto-cancel is always set on the
     * builder, but FLAG_NO_CLEAR is added when data.autoCancel is false.
     */
    private Notification buildNotification() {
        Notification n;
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.icon_notify);
        builder.setTicker(data.ticker);
        builder.setContentTitle(data.title);
        builder.setContentText(data.text);
        builder.setAutoCancel(true);
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }
        // On API 16 and later, the notification gets maximum priority and an expandable big-text
        // style that shows the full text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setStyle(new Notification.BigTextStyle().bigText(data.text));
            n = builder.build();
        } else {
            //noinspection deprecation
            n = builder.getNotification();
        }

        boolean gotSoundAndVibration = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("soundAndVibration", true);
        if (!gotSoundAndVibration) {
            data.playVibrate = false;
            data.playSound = false;
        }
        // Each enabled switch adds a system default to n.defaults; for example, lights plus sound
        // gives DEFAULT_LIGHTS | DEFAULT_SOUND.
        if (data.playLights) {
            n.defaults |= Notification.DEFAULT_LIGHTS;
        }
        if (data.playSound) {
            n.defaults |= Notification.DEFAULT_SOUND;
        }
        if (data.playVibrate) {
            n.defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (!data.autoCancel) {
            n.flags |= Notification.FLAG_NO_CLEAR;
        }
        return n;
    }


    /**
     * Uptime in milliseconds serves as the request code, so successive notifications get separate
     * PendingIntents instead of replacing each other's extras; the cast keeps only the low 32
     * bits.
     */
    public Notifier withId(int notifyId, Intent intent) {
        return withIntent(notifyId, (int)SystemClock.uptimeMillis(), intent);
    }

    public Notifier withIntent(int notifyId, int requestCode, Intent intent) {
        PendingIntent pi = createBroadcast(notifyId, requestCode, intent);
        return setPendingIntent(pi);
    }


    public Notifier setPendingIntent(PendingIntent intent) {
        pendingIntent = intent;
        if (notification != null) {
            notification.contentIntent = pendingIntent;
        }
        return this;
    }

    public Notifier setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }

    public Notifier setData(NotificationData notificationData) {
        this.data = notificationData;
        return this;
    }


    public void show() {

        // With no context or data, nothing runs, not even the handler.
        if (context == null || data == null) {
            return;
        }
        boolean canNotify = true;
        if (handler != null) {
            canNotify = handler.handle(this);
        }
        // This check comes after the handler because the handler can veto the notification or
        // change notifyId.
        if (!canNotify || data.notifyId == INVALID_NOTIFY_ID) {
            return;
        }

        notification = buildNotification();
        int notifyId = data.notifyId;
        // The random id is used only for posting, and data.notifyId stays -2.
        if (notifyId == RANDOM_NOTIFY_ID) {
            notifyId = randomNotifyId();
        }

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notifyId, notification);

        // Reporting happens only after the notification is posted, and it also records whether
        // notifications are enabled.
        if (!TextUtils.isEmpty(data.description)) {
            report(data.description);
        }
    }

    public void report(String desp) {
        StatEvents.reportNotification(
                desp,
                NotificationPermission.isNotificationEnabled(context));
    }

    public Context getContext() {
        return context;
    }

    public NotificationData getData() {
        return data;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    /**
     * nextInt(999999) returns a value from 0 to 999998, so ids fall between 9000000 and 9999998.
     */
    public int randomNotifyId() {
        Random r = new Random(System.currentTimeMillis());
        return APP_NOTIFY_ID_BASE + r.nextInt(999999);
    }

    /**
     * Each preference switch reads as true when it has never been set; NoticeHandler checks
     * isNoticeNotifyEnabled.
     */
    public boolean isUpdateNotifyEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("updateNotify", true);
    }

    public boolean isNewMessageNotifyEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("newMessageNotify", true);
    }

    public boolean isNoticeNotifyEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("noticeNotify", true);
    }
}
