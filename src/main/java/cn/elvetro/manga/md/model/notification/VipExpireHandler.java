/*
 * Fills in a VIP expiry notification: a title, a message formatted with the integer taken from the
 * custom field, the fixed notify id 111, and a tap intent that opens ActivityVip. The handler
 * always returns true, so the notification is always allowed.
 */
package cn.elvetro.manga.md.model.notification;

import android.content.Intent;

import cn.elvetro.manga.md.activity.ActivityVip;
import cn.elvetro.wbk.ui.R;

public class VipExpireHandler implements Notifier.Handler {

	@Override
	public boolean handle(Notifier notifier) {
		NotificationData data = notifier.getData();
		data.title = notifier.getContext().getString(
				R.string.vip_expire_title);
		// custom must be non-null and its string form must parse as an integer, otherwise this
		// line throws.
		data.text = notifier.getContext().getString(
				R.string.vip_exipre_msg, Integer.parseInt(data.custom.toString()));
		data.notifyId = 111;// -1 means no notification
		Intent intent = new Intent(notifier.getContext(),
				ActivityVip.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notifier.withId(data.notifyId, intent);
		return true;
	}

}
