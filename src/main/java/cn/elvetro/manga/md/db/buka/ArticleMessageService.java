/*
 * Keeps the notice rows for likes and comments on a user's articles. saveAll merges each incoming
 * message into the row for its user, article and kind; the queries read a user's rows latest
 * first, and markRead, clearUnread and deleteByUser settle them. Each instance opens its own DAO
 * session with no identity scope, so loaded entities are not cached between reads.
 */
package cn.elvetro.manga.md.db.buka;

import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

/**
 * Likes and comments on the user's articles, one row per user, article and kind, as the
 * background poll brings them.
 */
public class ArticleMessageService {
    private ArticleMessageDao dao;

    public ArticleMessageService() {
        dao = new DaoMaster(BukaDatabaseHelper.getInstance().getWritableDatabase())
                .newSession(IdentityScopeType.None).getArticleMessageDao();
    }

    /**
     * A message for an article and kind already stored adds its count to the stored row, which
     * becomes unread again; others are inserted.
     */
    public void saveAll(ArticleMessage[] messages) {
        for (ArticleMessage message : messages) {
            // unique() expects at most one row per user, article and type, and saveAll keeps it so
            // by reusing the stored id instead of inserting.
            ArticleMessage stored = dao.queryBuilder().where(
                    ArticleMessageDao.Properties.Uid.eq(message.getUserId()),
                    ArticleMessageDao.Properties.Aid.eq(message.getArticleId()),
                    ArticleMessageDao.Properties.Type.eq(message.getType())).unique();
            if (stored != null) {
                message.setId(stored.getId());
                // Counts add only while the stored row is still unread: stored 3 plus incoming 2
                // gives 5, but after markRead the incoming 2 simply replaces the stored count.
                if (Boolean.TRUE.equals(stored.getNewMessage()) && stored.getUnreadCount() != null
                        && message.getUnreadCount() != null) {
                    message.setUnreadCount(stored.getUnreadCount() + message.getUnreadCount());
                }
            }
            // Every saved message becomes unread again, even one merged into a read row.
            message.setNewMessage(true);
            dao.insertOrReplace(message);
        }
    }

    /**
     * All messages of a user, the latest first.
     */
    public List<ArticleMessage> queryMessages(int userId) {
        return dao.queryBuilder().where(ArticleMessageDao.Properties.Uid.eq(userId))
                .orderDesc(ArticleMessageDao.Properties.Update).list();
    }

    /**
     * The unread messages of a user, the latest first.
     */
    public List<ArticleMessage> queryByUserId(int userId) {
        // Unread means the newMessage flag is still true.
        return dao.queryBuilder().where(ArticleMessageDao.Properties.Uid.eq(userId),
                ArticleMessageDao.Properties.NewMessage.eq(true))
                .orderDesc(ArticleMessageDao.Properties.Update).list();
    }

    public int countUnread(int userId) {
        int total = 0;
        for (ArticleMessage message : queryByUserId(userId)) {
            // A null count adds nothing: rows with 2, null and 4 give 6.
            total += message.getUnreadCount() == null ? 0 : message.getUnreadCount();
        }
        return total;
    }

    public void clearUnread(int userId) {
        // Marks every row of the user read, not only the unread ones.
        markRead(dao.queryBuilder().where(ArticleMessageDao.Properties.Uid.eq(userId)));
    }

    public void markRead(int userId, long articleId) {
        markRead(dao.queryBuilder().where(ArticleMessageDao.Properties.Uid.eq(userId),
                ArticleMessageDao.Properties.Aid.eq(articleId)));
    }

    private void markRead(QueryBuilder<ArticleMessage> query) {
        List<ArticleMessage> messages = query.list();
        for (ArticleMessage message : messages) {
            message.setNewMessage(false);
            message.setUnreadCount(0);
        }
        // All changed rows are written back in one transaction.
        dao.updateInTx(messages);
    }

    public void deleteByUser(int userId) {
        // Deletes straight in the database; with no identity scope there are no cached entities to
        // detach.
        dao.queryBuilder().where(ArticleMessageDao.Properties.Uid.eq(userId)).buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }
}
