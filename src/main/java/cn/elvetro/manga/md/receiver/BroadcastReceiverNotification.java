/*
 * Handles clicks on notifications. For the notification action with "_type" equal to
 * "_type_intent", it opens the app's launch activity, the intent carried in "_intent", or both.
 * Separately, it sends a click statistic whenever "_report" is non-empty.
 */
package cn.elvetro.manga.md.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.elvetro.manga.md.stat.ClickNotificationEvent;

public class BroadcastReceiverNotification extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("cn.elvetro.manga.ui.Intent.ACTION_NOTIFICATION".equals(intent.getAction())) {
			String msgType = intent.getStringExtra("_type");
			if (msgType != null && msgType.equals("_type_intent")) {

				// Either intent may be null; each branch below starts only the ones that exist.
				Intent intentMain = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				Intent msgIntent = (Intent) intent.getParcelableExtra("_intent");

				if (intentMain != null) {
					intentMain.setPackage(null);
					// A receiver's context is not an activity, so activities started from here
					// need NEW_TASK.
					intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}

				if (msgIntent != null) {
					// setFlags replaces all flags the carried intent had with NEW_TASK alone.
					msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}

				if (intentMain != null && msgIntent != null) {
					// Starting both together puts the launch activity below the carried intent's
					// activity, so pressing back returns to the app's main screen.
					context.startActivities(new Intent[] { intentMain, msgIntent });
				} else if (intentMain != null) {
					context.startActivity(intentMain);
				} else if (msgIntent != null) {
					context.startActivity(msgIntent);
				}
			}

			// This is checked whatever the "_type" value, so a report can be sent without opening
			// anything.
			String report = intent.getStringExtra("_report");
			if (!TextUtils.isEmpty(report)) {
				// 统计点击通知
				new ClickNotificationEvent(report).send();
			}
		}
	}

}
