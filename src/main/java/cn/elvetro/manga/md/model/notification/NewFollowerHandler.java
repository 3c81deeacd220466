/*
 * Stores the pushed follower count as the unread notice count. When new-message alerts are on, it
 * shows that count in an alert that opens the user message screen.
 */
package cn.elvetro.manga.md.model.notification;

import android.content.Intent;

import cn.elvetro.manga.md.activity.ActivityUserMessage;
import cn.elvetro.manga.md.unread.UnreadCount;
import cn.elvetro.wbk.ui.R;

public class NewFollowerHandler implements Notifier.Handler {
    @Override
    public boolean handle(Notifier notifier) {
        NotificationData data = notifier.getData();
        // The payload's string form must parse as an int, as the Integer passed by
        // newFollowerNotice does.
        int follower = Integer.parseInt(data.custom.toString());

        // Unlike the like and reply handlers, this replaces the stored count instead of adding to
        // it, and it runs before the settings check.
        UnreadCount.getInstance().setNoticeCount(follower);
        if (!notifier.isNewMessageNotifyEnabled())
            return false;

        data.notifyId = 108;
        data.description = "newFollower";

        data.title = notifier.getContext().getString(R.string.notification_new_fans_title);
        data.text = notifier.getContext().getString(R.string.notification_new_fans_msg, follower);

        Intent intent = new Intent(notifier.getContext(), ActivityUserMessage.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifier.withId(data.notifyId, intent);
        return true;
    }
}
