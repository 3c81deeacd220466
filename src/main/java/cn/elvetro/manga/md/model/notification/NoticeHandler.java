/*
 * Handles "notice" pushes by turning the notification's custom payload into a JsonMap and dropping
 * messages already stored under the same id. Bits of the payload's flag value then decide whether
 * to pin the notification, post the message as a sticky EventBus event, and save it to the system
 * message store. When the notification is allowed, the notify id is moved into the system range,
 * an empty title or text is filled from the message, and a tap intent opening
 * ActivitySystemMessage is attached through Notifier.withId. The returned boolean is what
 * Notifier.show uses to decide whether to post.
 */
package cn.elvetro.manga.md.model.notification;

import android.content.Intent;
import android.text.TextUtils;

import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.md.activity.ActivitySystemMessage;
import cn.elvetro.manga.md.db.sys_msg.SystemMessage;
import cn.elvetro.manga.md.db.sys_msg.SystemMessageService;
import cn.elvetro.manga.md.model.json.JsonMap;
import cn.elvetro.manga.md.model.order.MessageHolder;
import cn.elvetro.manga.md.unread.UnreadCount;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeHandler implements Notifier.Handler {
	private JsonMap params;

	/**
	 * A JsonMap is returned as is, a JSONObject is wrapped, and a string is parsed as JSON; any
	 * other type, or a string that fails to parse, yields null.
	 */
	private JsonMap toParams(Object customData) {
		JsonMap params = null;
		if (customData instanceof JsonMap) {
			params = (JsonMap)customData;
		} else if (customData instanceof JSONObject) {
			params = new JsonMap((JSONObject)customData);
		} else if (customData instanceof String) {
			try {
				JSONObject tmpObject = new JSONObject((String)customData);
				params = new JsonMap(tmpObject);
			} catch (JSONException e) {
			} 
		}
		return params;
	}
	
	@Override
	public boolean handle(Notifier notifier) {
		NotificationData data = notifier.getData();
		boolean canNotify = notifier.isNoticeNotifyEnabled();
		params = toParams(data.custom);
		// Without a usable payload, the result depends only on the user's notice setting, and data
		// is left unchanged.
		if (params == null) {
			return canNotify;
		}
		int messageID = params.optInt("id", 0);
		long messageTime = params.optLong("timestamp", 0);
		// The last message time is saved before the duplicate check, so a repeated message still
		// updates it.
		SettingsPrefs.getInstance().setLastSystemMessageTime(notifier.getContext(), messageTime);
		SystemMessageService systemMessageService = new SystemMessageService();
		SystemMessage oldMessage =systemMessageService.loadById(messageID);
		// A message already stored under this id counts as a duplicate and is never shown again.
		if (oldMessage != null) {
			return false;
		}
		int controlType = params.optInt("ctrl_type", 0);
		int uid = params.optInt("uid", 0);
		int flags = params.optInt("flag", 1);
		String title = params.optString("title", null);
		String contents = params.optString("contents", null);
		String controlText = params.optString("ctrl_text", "");
		String controlParam = params.optString("ctrl_param", "");
		// The timestamp is in seconds and is multiplied by 1000 for the millisecond Date
		// constructor, so 1500000000 becomes 1500000000000.
		SystemMessage newMessage = new SystemMessage(
				messageID, title, contents,
				new Date(messageTime*1000), controlText,
				controlType, controlParam,
				false, uid);
		// Flag bits combine, so flag 7 pins the notification, posts the event and stores the
		// message. Bit 4 forces a notification even when notices are turned off, and it clears
		// autoCancel so that Notifier adds FLAG_NO_CLEAR.
		if ((flags & 4) == 4) {
			canNotify = true;
			data.autoCancel = false;
		}
		// Bit 2 posts the message as a sticky event, so a subscriber that registers later still
		// receives it.
		if ((flags & 2) == 2) {
			EventBus.getDefault().postSticky(new MessageHolder(newMessage));
		}
		// Bit 1 is set by the default flag of 1. If the id, title or contents are missing, the
		// handler returns false before saving, so nothing is shown.
		if ((flags & 1) == 1) {
			if (messageID == 0 || TextUtils.isEmpty(title) || TextUtils.isEmpty(contents)) {
				return false;
			}
			new SystemMessageService().save(newMessage);
			UnreadCount.getInstance().reloadSystemMessageCount();
		}
		// An id of 5 becomes 1000005, which keeps notice ids apart from other ids. Data whose id
		// is INVALID_NOTIFY_ID is left as it is, and show then skips it.
		if (canNotify && data.notifyId != Notifier.INVALID_NOTIFY_ID) {
			data.notifyId = Notifier.SYSTEM_NOTIFY_ID_BASE + data.notifyId;
			data.description = NotificationData.STAT_DESCRIPTION_NOTICE;
			if(TextUtils.isEmpty(data.title)) data.title = title;
			if(TextUtils.isEmpty(data.text)) data.text = contents;
			Intent intent = new Intent(notifier.getContext(), ActivitySystemMessage.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notifier.withId(data.notifyId, intent);
		}
		return canNotify;
	}

}
