/*
 * Runs a periodic background check on its own thread: each pass shows the daily check-in notice,
 * then, when a network is present, polls the server for unread counts, app and splash updates,
 * expirations and pushed notifications, and finally looks for new chapters of collected manga.
 * start registers a receiver for connectivity and screen-on broadcasts and starts or wakes the
 * PeriodicThread, which waits on a ConditionVariable for up to intervalMillis between passes. A
 * wake-up that comes within that interval of the last successful pass is ignored. Each server
 * reply resets intervalMillis and checkIntervalDays, which later steps read, and stop unregisters
 * the receiver and shuts the thread down.
 */
package cn.elvetro.manga.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.AppUpdatePrefs;
import cn.elvetro.manga.logic.ChapterBatchLoader;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.MangaItem;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.StatEvents;
import cn.elvetro.manga.logic.UnreadStatusResponse;
import cn.elvetro.manga.logic.UserPrefs;
import cn.elvetro.manga.logic.NetworkState;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.db.buka.ArticleMessage;
import cn.elvetro.manga.md.db.buka.ArticleMessageService;
import cn.elvetro.manga.md.model.SplashInfo;
import cn.elvetro.manga.md.model.notification.HandlerFactory;
import cn.elvetro.manga.md.model.notification.NotificationRequest;
import cn.elvetro.manga.md.model.notification.NotificationSender;
import cn.elvetro.manga.md.model.order.GameUpdateTipsEvent;
import cn.elvetro.manga.md.model.order.GoodsUpdateTipsEvent;
import cn.elvetro.manga.md.model.order.GuardedFlag;
import cn.elvetro.manga.md.model.order.MangaUpdateEvent;
import cn.elvetro.manga.md.unread.UnreadCount;
import cn.elvetro.manga.ui.UnitFormatter;
import cn.elvetro.manga.util.PackageUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

public class BackgroundChecker {
	private int intervalMillis = 30 * 60 * 1000; // 半小时做一次云端检查
	/**
	 * Kept apart from intervalMillis because the server can change intervalMillis;
	 * PeriodicThread.start and out-of-range server values restore this value.
	 */
	private int defaultIntervalMillis = intervalMillis; // 半小时做一次云端检查
	/**
	 * Replaced by the server's retTip on every successful poll; checkUpdateNotify uses it to space
	 * out repeat notices when no chapter is newer than the pending count.
	 */
	private int checkIntervalDays = 3; // 与上次通知的间隔天数

	// 一个网络状态消息接收器
	private class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both are null before start, and performCheck is null again after stopChecker, so a
			// late broadcast does nothing then.
			if (performCheck == null || appContext == null) {
				return;
			}
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				// 屏幕点亮
				performCheck.wake();
			} else if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				// The network state is refreshed first, so a connectivity change wakes the checker
				// only when there is a network.
				NetworkState.getInstance().refreshState(appContext);
				if (NetworkState.getInstance().getNetworkType() != 0) {
					// wake-up thread
					performCheck.wake();
				}
			}
		}
	}

	/**
	 * 
	 * @param minute
	 *            单位为分钟，1 - 30 分钟
	 */
	private void setIntervalMinutes(int minute) {
		// A positive override takes precedence over the polled value; otherwise minutes inside 1
		// to 30 are converted, e.g. 5 becomes 300000 ms, and 0 or 45 fall back to the 30-minute
		// default.
		if (overrideIntervalMinutes > 0) {
			intervalMillis =  overrideIntervalMinutes;
		} else {
			if (minute >= 1 && minute <= 30) {
				intervalMillis = minute * 60 * 1000;
			} else {
				intervalMillis = defaultIntervalMillis;
			}
		}
	}

	/**
	 * The worker loop: one check per pass, then a timed wait that wake or shutdown can cut short.
	 */
	class PeriodicThread extends Thread {
		public void shutdown() {
			// Opening the condition after setting stopped lets a thread blocked in run return at
			// once instead of waiting out the interval; a check already under way still finishes
			// first.
			stopped = true;
			intervalMillis = 0;
			if (wakeCondition != null) {
				wakeCondition.open();
			}
		}

		public void wake() {
			// lastRunMillis is set only after a fully successful pass, so after a failed pass any
			// screen-on or connectivity broadcast can retry at once. After a success, wake-ups are
			// dropped until intervalMillis has passed, e.g. a screen-on 10 minutes after a success
			// with a 30-minute interval is ignored.
			if (SystemClock.elapsedRealtime() - lastRunMillis < intervalMillis) {
				return;
			}
			if (wakeCondition != null) {
				wakeCondition.open();
			}
		}

		public synchronized void start() {
			// Created before super.start so that run and wake never see a null condition once the
			// thread is running.
			wakeCondition = new ConditionVariable();
			intervalMillis = defaultIntervalMillis;
			super.start();
		}

		@Override
		public void run() {
			super.run();
			do {
				// run check
				runCheck();
				// Closing after the check drops any wake that arrived while the check ran, so the
				// next pass waits for a new wake, shutdown or the timeout.
				wakeCondition.close();
				if (!stopped) {
					wakeCondition.block(intervalMillis);
				}
			} while (!stopped);
		}

		private boolean stopped = false;
		private ConditionVariable wakeCondition;
	}

	// 下载通知
	private DownloadNotifier notifier = null;
	private Context appContext = null;
	private PeriodicThread performCheck;
	// 接收信息
	private NetworkReceiver receiver;

	private long lastRunMillis = 0;
	private boolean running = false;
	private Object lock = new Object();

	// 每日签到状态检查
	private void notifyDailyCheck() {
		// Logged-out users and the official build get no check-in notice.
		if (!UserSession.getInstance().isLoggedIn()
				|| VersionType.isOfficialVersion()) {
			return;
		}
		// 获取当前状态
		int oldState = new DailyCheck().checkDailyState(UserSession
				.getInstance().getUserInfo().getUserId(), appContext);
		// State 1 passes "今天" (today) and any other positive state "明天" (tomorrow); zero or
		// negative shows nothing.
		if (oldState > 0) {
			new NotificationSender.NotificationFactory(appContext)
					.newComicShowNotice(oldState == 1 ? "今天" : "明天").show();
		}
	}

	/**
	 * Returns false when the poll fails or the server answers a nonzero code; runCheck then skips
	 * the update check and leaves lastRunMillis alone. On success it applies every part of the
	 * reply: prefs, events, notices and the new interval.
	 */
	private boolean syncServerState() {
		int active = 0;
		long lastActive = SettingsPrefs.getInstance().getLastCPListReportingTime(appContext);
		long now = System.currentTimeMillis();

		// Whole days since the epoch in UTC: lastActive at 1.5 days and now at 1.9 days both give
		// day 1, so active becomes 1. A stored zero keeps active at 0.
		long lastDay = lastActive / (24 * 60 * 60 * 1000);
		long today = now / (24 * 60 * 60 * 1000);
		if (lastActive != 0 && lastDay == today) {
			active = 1;
		}
		int userId = UserSession.getInstance().getUserInfo().getUserId();
		ApiClient api = new ApiClient();
		long lastOpenTime = SettingsPrefs.getInstance().getGameLastOpenTime(
				appContext);
		long lastBalanceTime = SettingsPrefs
				.getInstance()
				.getGoodsLastOpenTime(appContext);
		long lastNotifyTime = SettingsPrefs.getInstance()
				.getLastSystemMessageTime(appContext);
		UnreadStatusResponse poll;
		// Logged-in users send their token and the last known follow item id and time; otherwise
		// the poll goes out with an empty token and zeros for both.
		if (UserSession.getInstance().isLoggedIn()) {
			int artId = UserPrefs.getInstance().getDiscoveryFollowNewId(
					appContext);
			long artTime = UserPrefs.getInstance().getDiscoveryFollowNewTime(
					appContext);
			poll = api.pollNotifications(active, UserSession.getInstance()
					.getUserInfo().getToken(), artId, artTime,
					lastOpenTime, lastBalanceTime, lastNotifyTime);
		} else {
			poll = api.pollNotifications(active, "", 0, 0, lastOpenTime,
					lastBalanceTime, lastNotifyTime);
		}

		if (poll == null || poll.code != 0) {
			return false;
		}

		if (UserSession.getInstance().isLoggedIn()) {
			if (poll.artFollowUnread > 0) {
				// Posted only when there are unread follow items, while the unread count itself is
				// stored even when it is zero.
				EventBus.getDefault().post(new GuardedFlag(true));
			}
			UserPrefs userPrefs = UserPrefs.getInstance();
			userPrefs.setDiscoveryFollowUnread(appContext,
					poll.artFollowUnread);
			userPrefs.setDiscoveryArticleLocked(appContext,
					poll.artPostLocked);
			userPrefs.setDiscoveryArticleLockedMessage(
					appContext, poll.artPostMsg);
		}

		// Both values take effect from the next wait and the next update check, so the server
		// controls the polling pace.
		setIntervalMinutes(poll.interval);
		checkIntervalDays = poll.retTip;

		if (UserSession.getInstance().isLoggedIn()) {
			if (poll.replyUnread > 0) {
				new NotificationSender.NotificationFactory(appContext)
						.newCommentReplyNotice(poll.replyUnread,
								poll.replyLastTime).show();
			}
			if (poll.subReplyUnread > 0) {
				new NotificationSender.NotificationFactory(appContext)
						.newCommentSubReplyNotice(poll.subReplyUnread,
								poll.replyLastTime).show();
			}
			if (poll.topicLikesUnread > 0) {
				new NotificationSender.NotificationFactory(appContext)
						.newCommentLikeNotice(poll.topicLikesUnread,
								poll.topicLikesLastTime).show();
			}
		}

		if (!VersionType.isOfficialVersion()) {
			// do any game notifications
			if (poll.appUpInfo != null && poll.appUpInfo.length > 0) {
				for (MangaItem app : poll.appUpInfo) {
					// An item is skipped unless PackageUtils reports an update for its cover and
					// count fields.
					if (!PackageUtils.isUpdateAvailable(appContext,
							app.cover, app.count)) {
						continue;
					}
					// choose recent version
					if (app.count > AppUpdatePrefs
							.getInstance().getAppVersion(appContext, app.id)) {
						new NotificationSender.NotificationFactory(
								appContext)
								.newGameUpdateNotice(app.id, app.count,
										app.title).show();
						AppUpdatePrefs.getInstance()
								.setAppVersion(appContext, app.id, app.count);
					}
				}
			}

			if (poll.articleMessages != null && poll.articleMessages.length > 0) {
				// 刷新消息内容
				for(ArticleMessage msg: poll.articleMessages){
					// Messages are tagged with the current user before saving so that
					// queryByUserId finds them; the summary below covers every stored message of
					// that user, not only the new ones.
					msg.setUserId(userId);
				}
				ArticleMessageService service = new ArticleMessageService();
				service.saveAll(poll.articleMessages);
				List<ArticleMessage> msgList = service.queryByUserId(userId);
				if(msgList.size() > 0) {
					int total = 0;
					boolean sametype = true;
					String content = null;
					ArticleMessage first = msgList.get(0);
					int type = first.getType();
					content = first.getTitle();
					// Unread counts add up across all messages, and sametype stays true only if
					// every message has the first one's type.
					for (ArticleMessage msg: msgList) {
						total += msg.getUnreadCount();
						sametype &= (type == msg.getType());
					}
					// Titles over 10 characters are cut to 10 plus an ellipsis, e.g. 14 characters
					// become 10 and "…"; the title is shown only when all messages share one type.
					if (!TextUtils.isEmpty(content) && content.length() > 10) {
						content = content.substring(0, 10) + "…";
					}

					new NotificationSender.NotificationFactory(appContext)
							.newArticleMsgNotice(total, sametype ? content : null).show();
				}

				UnreadCount.getInstance().reloadArticleMessageCount();
			}
			if (poll.followerCount > 0) {
				new NotificationSender.NotificationFactory(appContext)
						.newFollowerNotice(poll.followerCount).show();
			}
			// 开屏信息
			if (poll.splash != null) {
				// A splash is saved only when its id differs from the stored one, while the
				// picture is prefetched on every poll that carries a URL.
				if (poll.splash.id != SplashInfo.load(appContext).id) {
					SplashInfo.save(appContext, poll.splash);
				}
				if (!TextUtils.isEmpty(poll.splash.picUrl)) {
					ImageRequest imageRequest = ImageRequestBuilder
							.newBuilderWithSource(Uri.parse(poll.splash.picUrl))
							.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.DISK_CACHE)
							.build();
					Fresco.getImagePipeline().prefetchToDiskCache(imageRequest, null);
				}
			}
		}

		SettingsPrefs.getInstance().setGameLastUpdateTime(appContext,
				poll.gameCenterLastUpdate);
		SettingsPrefs.getInstance().setGameUpdateTips(appContext,
				poll.gameCenterNew);
		SettingsPrefs.getInstance().setGoodsLastUpdateTime(appContext,
				poll.goodsListLastUpdate);
		SettingsPrefs.getInstance().setGoodsUpdateTips(appContext,
				poll.goodsListNew);
		if (poll.goodsListNew) {
			// Sticky posts keep the last event, so subscribers that register later still see the
			// update tip.
			EventBus.getDefault().postSticky(new GoodsUpdateTipsEvent());
		}
		if (poll.gameCenterNew) {
			EventBus.getDefault().postSticky(new GameUpdateTipsEvent());
		}
		// 更新游戏Tab状态
		SettingsPrefs.getInstance().setShowGameTab(appContext, poll.sgtEnabled);

		// 月票到期
		if (poll.ticketNum != 0) {
			// At most one notice per 24 hours; the absolute difference also lets a clock set
			// backwards trigger one. E.g. a notice yesterday at 10:00 and a poll today at 09:00 is
			// 23 hours apart, so nothing is shown.
			if (poll.ticketDays != 0
					&& Math.abs(SettingsPrefs.getInstance()
							.getLastExpireTicketNotificationTime(appContext)
							- now) >= 24 * 60 * 60 * 1000) {
				new NotificationSender.NotificationFactory(appContext)
						.newMonthlyTicketExpirationNotice(
								poll.ticketNum, poll.ticketDays).show();
				SettingsPrefs.getInstance()
						.setLastExpireTicketNotificationTime(appContext, now);
			}
		}
		// VIP到期
		if (poll.vipDays != 0
				&& Math.abs(SettingsPrefs.getInstance()
						.getLastExpireVipNotificationTime(appContext) - now) >= 24 * 60 * 60 * 1000) {
			new NotificationSender.NotificationFactory(appContext)
					.newVipExpirationNotice(poll.vipDays).show();
			SettingsPrefs.getInstance()
					.setLastExpireVipNotificationTime(appContext, now);
		}

		// report the packages
		StatEvents.reportChannelPackages(poll.cpList, appContext);

		// 处理新通知
		if (poll.notifications != null) {
			// A malformed entry throws JSONException and is skipped, and the remaining
			// notifications are still shown.
			for (int i = 0; i < poll.notifications.length(); i++) {
				try {
					NotificationRequest request = new NotificationRequest(poll.notifications.getJSONObject(i));
					request.createNotification(appContext,
							HandlerFactory.createHandler(request.type)).show();
				} catch (JSONException ignored) {
				}
			}
		}
		return true;
	}

	/**
	 * Shared between checkUpdateNotify and its loader listener, which fills it in.
	 */
	private class UpdateSummary {
		int updateCount = 0;
		boolean hasNew = false;
		String firstTitle = "";
		int firstId = 0;
		boolean shouldNotify = false;
	}

	private int overrideIntervalMinutes = 0;

	private boolean checkUpdateNotify() {
		// With the setting off, or with nothing unread below, the method reports success so
		// runCheck still counts the pass.
		if (!PreferenceManager.getDefaultSharedPreferences(appContext)
				.getBoolean("updateNotify", true)) {
			return true;
		}
		// do check unread count
		final UpdateSummary summary = new UpdateSummary();
		final MangaHistoryTable db = new MangaHistoryTable();
		if (!db.hasUnread(appContext)) {
			// no unread
			db.release();
			return true;
		}

		// do load unread data, and count updates
		int[] mangaIds = db.queryCollectedIds();
		// This count is the baseline: only more flagged updates than this counts as new.
		int unreadCount = db.countPendingUpload();
		db.release();

		final ChapterBatchLoader loader = new ChapterBatchLoader(appContext);

		loader.setListener(new ChapterBatchLoader.BatchListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onFinished(int total, int loaded, boolean error) {
				// Treated as usable if there was nothing to load or at least one item loaded:
				// total 5 with 0 loaded is a load failure, total 0 passes.
				summary.shouldNotify = total <= 0 || loaded > 0;
			}

			@Override
			public void onResult(
					SparseArray<MangaHistoryTable.HistoryItem> updates) {
			}

			@Override
			public void onPartialResult(
					SparseArray<MangaHistoryTable.HistoryItem> updates) {
				for (int i = 0; i < updates.size(); ++i) {
					MangaHistoryTable.HistoryItem item = updates.valueAt(i);
					if (!item.upFlag) {
						continue;
					}
					summary.updateCount += 1;
					// The first flagged item sets both title and chapter id; later items only
					// raise the count.
					if (summary.firstTitle.equals("")
							|| summary.firstId == 0) {
						summary.firstTitle = item.mangaName;
						summary.firstId = item.lastUpChapterId;
					}
				}
			}

		});

		// summary is read right after this call returns, so only callbacks delivered before then
		// are counted.
		loader.loadNow(mangaIds);

		summary.hasNew = summary.updateCount > unreadCount;
		if (!summary.shouldNotify) {
			// load error
			return false;
		}

		// check intervals
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		String last = SettingsPrefs.getInstance().getLastMangaUpdateNotifyData(
				appContext);
		String now = fmt.format(new Date()).toString();

		// Repeat notices with nothing new wait checkIntervalDays days: with 3, a notice two days
		// ago returns quietly and one three days ago lets this one through. New updates skip the
		// wait entirely.
		if (!summary.hasNew && summary.updateCount > 0) {
			try {
				Date lastDay = fmt.parse(last);
				Date today = fmt.parse(now);
				long diff = (today.getTime() - lastDay.getTime())
						/ (1000 * 60 * 60 * 24);
				if (diff < checkIntervalDays) {

					return true;// signal successful, prevent rechecking.
				}
			} catch (ParseException e) {
				// An unparseable stored day, such as an empty one, also returns success without a
				// notice.
				return true; // success, but avoid rechecking
			}
		}
		// With no flagged updates nothing is shown and the stored day stays unchanged.
		if (summary.updateCount > 0) {
			new NotificationSender.NotificationFactory(appContext)
					.newMangaUpdateNotice(summary.updateCount,
							summary.firstTitle,
							UnitFormatter.formatUnitIfEmpty(appContext, "", summary.firstId))
					.show();
			SettingsPrefs.getInstance().setLastMangaUpdateNotifyData(
					appContext, now);
			EventBus.getDefault().post(new MangaUpdateEvent(true));
		}
		return true;
	}

	/**
	 * Synchronized and guarded by running so that overlapping calls return at once instead of
	 * running a second pass.
	 */
	private synchronized void runCheck() {
		if (running) {
			return;
		}

		running = true;
		// 每日签到检查通知
		notifyDailyCheck();
		// Short-circuit order: no network skips both checks, and a failed poll skips the update
		// check.
		if (NetworkState.getInstance().getNetworkType() == 0
				|| !syncServerState() || !checkUpdateNotify()) {
			running = false;
			return;
		}

		running = false;
		// Only reached when all steps succeed; PeriodicThread.wake measures its interval from
		// here.
		lastRunMillis = SystemClock.elapsedRealtime();
	}

	/**
	 * 停止检查用的后台线程
	 */
	public void stop() {
		if (receiver != null) {
			// Unregisters from the application context that start registered on; receiver is
			// nulled so a second stop does not unregister twice.
			appContext.unregisterReceiver(receiver);
			receiver = null;
		}
		// stop check thread
		stopChecker();
	}

	/**
	 * 出发检查用的线程
	 * 
	 * @param context
	 */
	public void start(Context context) {
		// The application context outlives the caller, so the receiver and notices do not hold an
		// activity.
		appContext = context.getApplicationContext();

		// 用于显示通知
		notifier = new DownloadNotifier(context);
		// 用于接收网络变化与亮屏广播
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		// 注册广播接收器
		receiver = new NetworkReceiver();
		appContext.registerReceiver(receiver, intentFilter);
		// The first call starts the thread, whose first pass runs at once; later calls only wake
		// it.
		wakeOrStart();
	}

	/**
	 * 唤醒检查用线程
	 * 
	 * @return 总是 true
	 */
	public boolean wakeOrStart() {
		// signal the checker to wake up
		if (performCheck != null) {
			// Subject to the interval check in wake, so this may do nothing.
			performCheck.wake();
		} else {
			performCheck = new PeriodicThread();
			performCheck.start();
		}
		return true;
	}

	/**
	 * 停止检查线程
	 * 
	 * @return 总是 true
	 */
	public boolean stopChecker() {
		// stop checker, and its timer, release resources
		if (performCheck != null) {
			performCheck.shutdown();
		}
		// Cleared so that the next wakeOrStart builds a new thread, since a stopped Thread cannot
		// be started again.
		performCheck = null;
		return true;
	}

}
