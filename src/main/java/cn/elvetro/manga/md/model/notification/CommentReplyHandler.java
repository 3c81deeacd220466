/*
 * Handles both reply and sub-reply alerts. isSubReply chooses the time check in SettingsPrefs, the
 * unread counter, the notification id and the strings. The flow is: accept the pushed time, add
 * the pushed count to the stored counter, then show the total if it is non-zero and new-message
 * alerts are on.
 */
package cn.elvetro.manga.md.model.notification;

import android.content.Intent;
import android.text.TextUtils;

import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.md.activity.ActivityUserMessage;
import cn.elvetro.manga.md.model.json.JsonMap;
import cn.elvetro.manga.md.unread.UnreadCount;
import cn.elvetro.wbk.ui.R;

public class CommentReplyHandler implements Notifier.Handler {

    private boolean isSubReply;

    /**
     * Private, so each instance fixes its reply kind at construction.
     */
    private CommentReplyHandler() {}

    public CommentReplyHandler(boolean isSubReply) {
        this.isSubReply = isSubReply;
    }

    @Override
    public boolean handle(Notifier notifier) {
        NotificationData data = notifier.getData();
        JsonMap jsonMap = NotificationData.toParams(data.custom);
        int updateTime = jsonMap.optInt("time", 0);

        boolean updated;

        if (isSubReply) {
            updated = SettingsPrefs.getInstance().updateLastSubCommentReplyTime(notifier.getContext(), updateTime);
        } else {
            updated = SettingsPrefs.getInstance().updateLastReplyTipsTime(notifier.getContext(), updateTime);
        }
        // When SettingsPrefs rejects the time, neither counter changes.
        if (!updated)
            return false;

        int count = 0;
        // Sub-replies add up in the follow counter and plain replies in the reply counter. Both
        // are saved before the checks below.
        if (isSubReply) {
            data.notifyId = 103;
            data.description = "commentSubReply";
            count = UnreadCount.getInstance().getFollowCount();
            count += jsonMap.optInt("count", 0);
            UnreadCount.getInstance().setFollowCount(notifier.getContext(), count);
        } else {
            data.notifyId = 102;
            data.description = "commentReply";
            count = UnreadCount.getInstance().getReplyCount();
            count += jsonMap.optInt("count", 0);
            UnreadCount.getInstance().setReplyCount(notifier.getContext(), count);
        }
        // A zero total stops here after saving, as with a stored 0 plus a payload of 0. A stored 4
        // plus a payload of 0 still gives 4 and goes on to notify.
        if (count == 0)
            return false;

        if (!notifier.isNewMessageNotifyEnabled())
            return false;

        if (TextUtils.isEmpty(data.title))
            data.title = notifier.getContext().getString(isSubReply ? R.string.notifySubCommentReplyTitle : R.string.notifyReplyTitle);
        if (TextUtils.isEmpty(data.text))
            data.text = notifier.getContext().getString(isSubReply ? R.string.notifySubCommentReplyTips : R.string.notifyReplyTips, count);

        Intent intent = new Intent();
        intent.setClass(notifier.getContext(), ActivityUserMessage.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifier.withId(data.notifyId, intent);
        return true;

    }
}
