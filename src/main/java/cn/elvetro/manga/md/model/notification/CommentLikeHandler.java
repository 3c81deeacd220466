/*
 * Adds a pushed like count to the stored unread like total. When new-message notifications are
 * enabled, it shows that total in an alert that opens the user message screen.
 */
package cn.elvetro.manga.md.model.notification;

import android.content.Intent;
import android.text.TextUtils;

import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.md.activity.ActivityUserMessage;
import cn.elvetro.manga.md.model.json.JsonMap;
import cn.elvetro.manga.md.unread.UnreadCount;
import cn.elvetro.wbk.ui.R;

public class CommentLikeHandler implements Notifier.Handler {
    @Override
    public boolean handle(Notifier notifier) {
        NotificationData data = notifier.getData();
        JsonMap jsonMap = NotificationData.toParams(data.custom);
        int updateTime = jsonMap.optInt("time", 0);
        // Stops before any count changes when SettingsPrefs does not accept this time.
        if (!SettingsPrefs.getInstance().updateLastLikeTipsTime(notifier.getContext(), updateTime))
            return false;

        // The new total is stored before the settings check, so the unread count grows even when
        // alerts are off. A stored 3 plus a payload count of 2 stores and shows 5.
        int total = UnreadCount.getInstance().getLikeCount();
        {
            int count = jsonMap.optInt("count", 0);
            total += count;
        }
        UnreadCount.getInstance().setLikeCount(notifier.getContext(), total);
        if (!notifier.isNewMessageNotifyEnabled())
            return false;

        data.notifyId = 104;
        data.description = "commentLike";
        // The defaults apply only when the pushed title or text is empty.
        if (TextUtils.isEmpty(data.title))
            data.title = notifier.getContext().getString(R.string.notifyLikeTitle);
        if (TextUtils.isEmpty(data.text))
            data.text = notifier.getContext().getString(R.string.notifyLikeTips, total);

        Intent intent = new Intent();
        intent.setClass(notifier.getContext(), ActivityUserMessage.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifier.withId(data.notifyId, intent);
        return true;
    }

}
