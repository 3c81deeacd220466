/*
 * Handles a click on a push notification that carries a custom action. The message's custom
 * payload is wrapped in NotificationData and passed through a Notifier to IntentActionHandler, and
 * the Notifier's pending intent, if any, is then fired.
 */
package cn.elvetro.manga.md.push;

import android.app.PendingIntent;
import android.content.Context;

import cn.elvetro.manga.md.model.notification.IntentActionHandler;
import cn.elvetro.manga.md.model.notification.NotificationData;
import cn.elvetro.manga.md.model.notification.Notifier;

import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

public class NotificationClickHandler extends UmengNotificationClickHandler {
    @Override
    public void dealWithCustomAction(Context context, UMessage msg) {
        NotificationData data = new NotificationData();
        data.custom = msg.custom;
        Notifier notifier = new Notifier(context, data);

        IntentActionHandler handler = new IntentActionHandler();
        handler.handle(notifier);

        // Read after handle() has run; a null intent launches nothing, and a cancelled one is
        // ignored.
        PendingIntent intent = notifier.getPendingIntent();
        if (intent != null) {
            try {
                intent.send();
            } catch (PendingIntent.CanceledException e) {
                // do nothing
            }
        }
    }
}
