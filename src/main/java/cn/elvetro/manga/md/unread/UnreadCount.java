package cn.elvetro.manga.md.unread;

import android.content.Context;
import android.content.SharedPreferences;

import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.db.buka.ArticleMessageService;
import cn.elvetro.manga.md.db.editor.ArticleDataBaseDao;
import cn.elvetro.manga.md.db.sys_msg.SystemMessageService;

/**
 * The badges' counts: unread replies, likes, new followers, system and article messages, failed
 * article drafts, and the ticket flags. The counts the poll and push bring are kept in prefs; the
 * others are counted from the local tables. Also posted on EventBus when they change.
 */
public class UnreadCount {
	private static final String PREFS = "unread_count";
	private static UnreadCount instance;

	private SharedPreferences prefs;
	private int replyCount;
	private int likeCount;
	private int followCount;
	private int noticeCount;
	private int updateFlag;
	private int notifyFlag;
	private int systemMessageCount;
	private int articleMessageCount;
	private int articleDataCount;

	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new UnreadCount();
		}
		instance.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		instance.replyCount = instance.prefs.getInt("reply", 0);
		instance.likeCount = instance.prefs.getInt("like", 0);
		instance.followCount = instance.prefs.getInt("follow", 0);
		instance.updateFlag = instance.prefs.getInt("update", 0);
		instance.notifyFlag = instance.prefs.getInt("notify", 0);
	}

	public static synchronized UnreadCount getInstance() {
		if (instance == null) {
			instance = new UnreadCount();
		}
		return instance;
	}

	private void store(Context context, String key, int value) {
		if (prefs == null) {
			prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		}
		prefs.edit().putInt(key, value).apply();
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(Context context, int count) {
		replyCount = count;
		store(context, "reply", count);
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(Context context, int count) {
		likeCount = count;
		store(context, "like", count);
	}

	public int getFollowCount() {
		return followCount;
	}

	public void setFollowCount(Context context, int count) {
		followCount = count;
		store(context, "follow", count);
	}

	/**
	 * New followers.
	 */
	public void setNoticeCount(int count) {
		noticeCount = count;
	}

	/**
	 * 1 while the user's tickets have news.
	 */
	public void setUpdateFlag(Context context, int flag) {
		updateFlag = flag;
		store(context, "update", flag);
	}

	public int getTicketCount() {
		return updateFlag;
	}

	public void enableNotify() {
		setNotifyFlag(1);
	}

	public void disableNotify() {
		setNotifyFlag(0);
	}

	private void setNotifyFlag(int flag) {
		notifyFlag = flag;
		if (prefs != null) {
			prefs.edit().putInt("notify", flag).apply();
		}
	}

	/**
	 * 1 while the monthly tickets have news.
	 */
	public int getNotifyFlag() {
		return notifyFlag;
	}

	public void reloadSystemMessageCount() {
		systemMessageCount = new SystemMessageService().countUnread();
	}

	public void reloadArticleMessageCount() {
		UserSession session = UserSession.getInstance();
		articleMessageCount = session.isLoggedIn()
				? new ArticleMessageService().countUnread(session.getUserInfo().getUserId()) : 0;
	}

	public void reloadArticleDataCount() {
		UserSession session = UserSession.getInstance();
		articleDataCount = session.isLoggedIn()
				? (int) new ArticleDataBaseDao().countFailed(session.getUserInfo().getUserId()) : 0;
	}

	public int getArticleDataCount() {
		return articleDataCount;
	}

	/**
	 * Everything the message screen lists.
	 */
	public int getMessageCount() {
		return replyCount + likeCount + followCount + noticeCount + systemMessageCount + articleMessageCount;
	}

	public int getTotalCount() {
		return getMessageCount() + articleDataCount + updateFlag + notifyFlag;
	}
}
