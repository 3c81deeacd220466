/*
 * Builds the publishing-article notification from values given at construction. draftMode picks
 * which screen a tap opens, and the text is the supplied content in both cases.
 */
package cn.elvetro.manga.md.model.notification;

import android.content.Intent;

import cn.elvetro.manga.md.activity.ActivityDraftArticle;
import cn.elvetro.manga.md.activity.ActivityMain;
import cn.elvetro.wbk.ui.R;

public class ArticlePublishHandler implements Notifier.Handler {

    private int userId;
    private int draftMode;
    private String content;

    /**
     * Private, so a handler is only made with all three values.
     */
    private ArticlePublishHandler() {}

    public ArticlePublishHandler(int userId, int draftMode, String content) {
        this.userId = userId;
        this.draftMode = draftMode;
        this.content = content;
    }

    @Override
    public boolean handle(Notifier notifier) {
        NotificationData data = notifier.getData();
        data.notifyId = 109;
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        data.title = notifier.getContext().getString(R.string.publishing_article);
        // Mode 1 opens the draft screen with userId as "uid". Any other mode opens the main screen
        // with key_from 11.
        if (draftMode == 1) {
            intent.setClass(notifier.getContext(), ActivityDraftArticle.class);
            intent.putExtra("uid", userId);
            data.text = content;
        } else {
            intent.setClass(notifier.getContext(), ActivityMain.class);
            intent.putExtra("key_from", 11);
            data.text = content;
        }
        notifier.withId(data.notifyId, intent);
        return true;
    }
}
