/*
 * A Notifier that looks up the system NotificationManager when constructed, plus a factory with
 * one method for each notification kind. Each factory method chooses a type string, an optional
 * payload and a fresh handler. Handlers that read their inputs from data.custom get them through
 * setData; the others receive them through their constructors.
 */
package cn.elvetro.manga.md.model.notification;

import android.app.NotificationManager;
import android.content.Context;

import cn.elvetro.manga.md.model.json.JsonMap;

public class NotificationSender extends Notifier {

    /**
     * Fetched in the constructor from the inherited context field.
     */
    private NotificationManager notificationManager;

    public NotificationSender(Context context, NotificationData data, Handler handler) {
        super(context, data, handler);
        // Runs after super, so the inherited context is already set.
        buildNotification();
    }

    private void buildNotification() {
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static class NotificationFactory {

        private Context context;

        /**
         * Private, so a factory always has a context.
         */
        private NotificationFactory() {}

        public NotificationFactory(Context context) {
            this.context = context;
        }

        /**
         * Download notices turn vibration, lights and sound off. Because each call makes a new
         * DownloadHandler, its remembered state starts at -1 for each sender.
         */
        public NotificationSender newDownloadNotice() {
            return new NotificationRequest.Builder(context, "manga_download")
                    .setPlayVibrate(false)
                    .setPlayLights(false)
                    .setPlaySound(false)
                    .build(new DownloadHandler());
        }

        /**
         * The count is passed as an Integer payload, which NewFollowerHandler reads back through
         * toString and Integer.parseInt.
         */
        public NotificationSender newFollowerNotice(int followerCount) {
            return new NotificationRequest.Builder(context, "new_follower")
                    .setData(followerCount)
                    .build(new NewFollowerHandler());
        }

        /**
         * "count" and "time" are the keys CommentReplyHandler reads. false selects the plain reply
         * counter and id.
         */
        public NotificationSender newCommentReplyNotice(int count, int time) {
            JsonMap data = new JsonMap();
            data.putInt("count", count);
            data.putInt("time", time);
            return new NotificationRequest.Builder(context, "comment_reply")
                    .setData(data)
                    .build(new CommentReplyHandler(false));
        }

        /**
         * No payload is set; the app id, version and name travel in the handler.
         */
        public NotificationSender newGameUpdateNotice(int appId, int versionCode, String appName) {
            return new NotificationRequest.Builder(context, "game_update")
                    .build(new GameUpdateHandler(appId, versionCode, appName));
        }

        /**
         * ArticleMsgHandler reads "title" with a null default and picks the single-article text
         * only when it gets a non-null title.
         */
        public NotificationSender newArticleMsgNotice(int count, String title) {
            JsonMap data = new JsonMap();
            data.putInt("count", count);
            data.putString("title", title);
            return new NotificationRequest.Builder(context, "article_msg")
                    .setData(data)
                    .build(new ArticleMsgHandler());
        }

        /**
         * The inputs go to MangaUpdateHandler's constructor, where the count decides between
         * count-only and name-based text.
         */
        public NotificationSender newMangaUpdateNotice(int updateCount, String mangaName, String chapterName) {
            return new NotificationRequest.Builder(context, "manga_update")
                    .build(new MangaUpdateHandler(updateCount, mangaName, chapterName));
        }

        /**
         * The string becomes data.custom, and ComicShowHandler inserts it into the tips text.
         */
        public NotificationSender newComicShowNotice(String comicShowData) {
            return new NotificationRequest.Builder(context, "comic_show")
                    .setData(comicShowData)
                    .build(new ComicShowHandler());
        }

        /**
         * The expiry time is passed as an Integer payload for VipExpireHandler.
         */
        public NotificationSender newVipExpirationNotice(int expireTime) {
            return new NotificationRequest.Builder(context, "vip_expiration")
                    .setData(expireTime)
                    .build(new VipExpireHandler());
        }

        /**
         * Same payload shape as a plain reply, but true makes the handler use the follow counter
         * and the sub-reply id and strings.
         */
        public NotificationSender newCommentSubReplyNotice(int count, int time) {
            JsonMap data = new JsonMap();
            data.putInt("count", count);
            data.putInt("time", time);
            return new NotificationRequest.Builder(context, "comment_sub_reply")
                    .setData(data)
                    .build(new CommentReplyHandler(true));
        }

        /**
         * draftMode 1 makes a tap open the draft screen for userId; any other value opens the main
         * screen.
         */
        public NotificationSender newArticlePublishNotice(int userId, int draftMode, String content) {
            return new NotificationRequest.Builder(context, "article_publish")
                    .build(new ArticlePublishHandler(userId, draftMode, content));
        }

        /**
         * CommentLikeHandler adds "count" to the stored like total once SettingsPrefs accepts
         * "time".
         */
        public NotificationSender newCommentLikeNotice(int count, int time) {
            JsonMap data = new JsonMap();
            data.putInt("count", count);
            data.putInt("time", time);
            return new NotificationRequest.Builder(context, "comment_like")
                    .setData(data)
                    .build(new CommentLikeHandler());
        }

        /**
         * ticketNum becomes the handler's ticketCount, the first value in the expiry message.
         */
        public NotificationSender newMonthlyTicketExpirationNotice(int ticketNum, int ticketDays) {
            return new NotificationRequest.Builder(context, "monthly_ticket_expiration")
                    .build(new MonthlyTicketHandler(ticketNum, ticketDays));
        }
    }
}
