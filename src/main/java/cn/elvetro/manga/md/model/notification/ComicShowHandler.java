/*
 * Raises the unread update flag and fills a comic-show alert that opens the user's comic-show
 * ticket list.
 */
package cn.elvetro.manga.md.model.notification;

import android.content.Intent;

import cn.elvetro.manga.md.activity.ActivityUserComicShowTicketList;
import cn.elvetro.manga.md.unread.UnreadCount;
import cn.elvetro.wbk.ui.R;

public class ComicShowHandler implements Notifier.Handler {
    @Override
    public boolean handle(Notifier notifier) {
        // The flag is set first and regardless of notification settings, because this handler
        // checks none.
        UnreadCount.getInstance().setUpdateFlag(notifier.getContext(), 1);
        NotificationData data = notifier.getData();
        data.title = notifier.getContext().getString(R.string.notifyComicShowTitle);
        // data.custom must be non-null, since its string form (the string given to
        // newComicShowNotice) is inserted into the tips text.
        data.text = notifier.getContext().getString(R.string.notifyComicShowTips, data.custom.toString());
        data.notifyId = 105;
        Intent intent = new Intent();
        intent.setClass(notifier.getContext(), ActivityUserComicShowTicketList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifier.withId(data.notifyId, intent);
        return true;
    }
}
