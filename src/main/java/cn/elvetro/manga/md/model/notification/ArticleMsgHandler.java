/*
 * Fills the shared notification data for a new-article-message alert and points a tap at the user
 * message screen, unless new-message notifications are turned off.
 */
package cn.elvetro.manga.md.model.notification;

import android.content.Intent;

import cn.elvetro.manga.md.activity.ActivityUserMessage;
import cn.elvetro.manga.md.model.json.JsonMap;
import cn.elvetro.wbk.ui.R;

public class ArticleMsgHandler implements Notifier.Handler {
    @Override
    public boolean handle(Notifier notifier) {
        if (!notifier.isNewMessageNotifyEnabled())
            return false;
        NotificationData data = notifier.getData();
        // The payload is read for "count" and an optional "title", the keys that
        // newArticleMsgNotice puts into its JsonMap.
        JsonMap customData = NotificationData.toParams(data.custom);
        String articleTitle = customData.optString("title", null);
        int messageCount = customData.optInt("count", 0);
        data.notifyId = 110;
        data.description = "articleMsg";
        data.title = notifier.getContext().getString(R.string.notification_new_article_message_title);
        // With a title, the text names that article and gives the count. Without one, a plural
        // form shows only the count; count 4 with no title formats the plural string with 4.
        if (articleTitle != null) {
            data.text = notifier.getContext().getString(R.string.notification_new_article_message_msg, articleTitle, messageCount);
        } else {
            data.text = notifier.getContext().getString(R.string.notification_new_articles_message_msg, messageCount);
        }

        Intent intent = new Intent(notifier.getContext(), ActivityUserMessage.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifier.withId(data.notifyId, intent);
        return true;
    }
}
