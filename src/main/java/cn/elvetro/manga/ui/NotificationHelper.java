/*
 * Posts or removes download status notifications keyed by an id. The same id is also used as the
 * PendingIntent request code and as the "appid" extra passed to ActivityApp. Status 1 builds an
 * ongoing "downloading" notice, status 2 builds a dismissible "stopped" notice, and any other
 * status returns without posting or cancelling anything. From API 16 the builder also adds
 * expandable big text; below that, the older getNotification call builds the notice.
 */
package cn.elvetro.manga.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

@SuppressWarnings("deprecation")
public class NotificationHelper {

	public static void cancelNotification(Context context, int id) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);
	}

	public static void showDownloadNotice(Context context, int id, String appName, int status) {
		String title = null;
		String text = null;

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		switch (status) {
		case 1:
			title = context.getApplicationContext().getString(R.string.notifyDownloadAppTitle);
			text = context.getApplicationContext().getString(R.string.notifyDownloadAppTips, appName);
			break;
		case 2:
			title = context.getApplicationContext().getString(R.string.notifyStopDownloadAppTitle);
			text = context.getApplicationContext().getString(R.string.notifyStopDownloadAppTips, appName);
			break;
		default:
			return;
		}

		// Removes any notice already shown with this id before the new one is posted.
		nm.cancel(id);

		Context applicationContext = context.getApplicationContext();
        Intent pushIntent = new Intent();
        pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pushIntent.setClass(applicationContext, ActivityApp.class);
        pushIntent.putExtra("appid", id);
        // Using the id as the request code keeps one PendingIntent per id, and FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing one.
        PendingIntent pt = PendingIntent.getActivity(applicationContext, id, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notify = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setSmallIcon(R.drawable.icon_notify);
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setWhen(System.currentTimeMillis());

            // The downloading notice cannot be swiped away, while the stopped notice goes away
            // once it is tapped.
            if (status == 1) {
                builder.setOngoing(true);
            } else {
                builder.setAutoCancel(true);
            }

            builder.setContentIntent(pt);
            Notification.BigTextStyle style = new Notification.BigTextStyle()
                    .bigText(text);
            builder.setStyle(style);
            notify = builder.build();
        } else {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setSmallIcon(R.drawable.icon_notify);
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setWhen(System.currentTimeMillis());

            if (status == 1) {
                builder.setOngoing(true);
            } else {
                builder.setAutoCancel(true);
            }

            builder.setContentIntent(pt);
            notify = builder.getNotification();
        }

        nm.notify(id, notify);
	}
}
