/*
 * Holds one stored row of notice counts for a user, article and kind: its title, unread count,
 * update time and whether it is still unread.
 */
package cn.elvetro.manga.md.db.buka;

/**
 * Row of ARTICLE_MESSAGE: likes (type 1) or comments (type 2) an article of the user received.
 */
public class ArticleMessage {
    /**
     * Null for a new message; ArticleMessageService.saveAll copies in the stored row's id so
     * insertOrReplace overwrites that row.
     */
    private Long id;
    private Integer userId;
    private Integer articleId;
    private Integer type;
    private String title;
    /**
     * Summed across saves while the row is still unread, and set to 0 when the row is marked read.
     */
    private Integer unreadCount;
    /**
     * Sort key for the message queries, latest first.
     */
    private Long update;
    /**
     * True after every save and false after markRead; the unread queries filter on it.
     */
    private Boolean newMessage;

    public ArticleMessage() {
    }

    public ArticleMessage(Long id, Integer userId, Integer articleId, Integer type, String title, Integer unreadCount, Long update, Boolean newMessage) {
        this.id = id;
        this.userId = userId;
        this.articleId = articleId;
        this.type = type;
        this.title = title;
        this.unreadCount = unreadCount;
        this.update = update;
        this.newMessage = newMessage;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getArticleId() {
        return articleId;
    }

    public Integer getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public Integer getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(Integer unreadCount) {
        this.unreadCount = unreadCount;
    }

    public Long getUpdate() {
        return update;
    }

    public Boolean getNewMessage() {
        return newMessage;
    }

    public void setNewMessage(Boolean newMessage) {
        this.newMessage = newMessage;
    }
}
