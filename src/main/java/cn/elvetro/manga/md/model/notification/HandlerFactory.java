/*
 * Maps a notification type string to the Notifier.Handler that prepares that notification,
 * creating a new handler on each call. Both comment reply types share CommentReplyHandler and are
 * told apart by its boolean argument. Any type that is not recognised falls back to
 * IntentActionHandler.
 */
package cn.elvetro.manga.md.model.notification;

public class HandlerFactory {
    public static Notifier.Handler createHandler(String type) {
        Notifier.Handler handler = null;
        // A null type makes the switch throw NullPointerException, so callers must pass a type;
        // NotificationData.bind defaults it to "default", which reaches the default branch.
        switch (type) {
            case NotificationData.NOTIFY_TYPE_COMMENT_REPLY:
                handler = new CommentReplyHandler(false);
                break;
            case NotificationData.NOTIFY_TYPE_COMMENT_SUB_REPLY:
                handler = new CommentReplyHandler(true);
                break;
            case NotificationData.NOTIFY_TYPE_ARTICLE_MSG:
                handler = new ArticleMsgHandler();
                break;
            case NotificationData.NOTIFY_TYPE_NEW_FOLLOWER:
                handler = new NewFollowerHandler();
                break;
            case NotificationData.NOTIFY_TYPE_COMMENT_LIKE:
                handler = new CommentLikeHandler();
                break;
            case NotificationData.NOTIFY_TYPE_CHAPTER_UPDATE:
                handler = new ChapterUpdateHandler();
                break;
            // This literal has the same value as NotificationData.STAT_DESCRIPTION_NOTICE, which
            // NoticeHandler writes into the description.
            case "notice":
                handler = new NoticeHandler();
                break;
            default:
                handler = new IntentActionHandler();
                break;
        }
        return handler;
    }
}
