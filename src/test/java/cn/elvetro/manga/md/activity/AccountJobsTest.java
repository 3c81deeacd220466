/*
 * Drives the account screens end to end under Robolectric, against a local server that is started
 * and stopped around each test. Results are checked on screen and also through direct ApiClient
 * calls or the server's store. Most tests sign in with Screens.logIn, open each screen from the
 * intent the previous one started, click, and then wait with Screens.runUntil, since replies
 * arrive off the test thread. started follows the chain of screens, finishLogin answers the
 * optional favourites question that can end a login, and the UserSession user, read through me, is
 * the state shared across steps.
 */
package cn.elvetro.manga.md.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.RechargeResponse;
import cn.elvetro.manga.logic.PayWayResult;
import cn.elvetro.manga.logic.SessionUser;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.db.vip_task.RegisterTask;
import cn.elvetro.manga.md.db.vip_task.RegisterTaskService;
import cn.elvetro.manga.md.model.ChapterPayInfo;
import cn.elvetro.manga.md.model.OrderPayWay;
import cn.elvetro.manga.md.model.UserInfoResult;
import cn.elvetro.manga.md.widget.PayForChapterView;
import cn.elvetro.manga.ui.ActivityChangePassword;
import cn.elvetro.manga.ui.ActivityEmailActivation;
import cn.elvetro.manga.ui.ActivityUserOrder;
import cn.elvetro.wbk.ui.R;
import cn.elvetro.manga.ui.AppLauncher;

import com.p99apy.appjar.LibraryActivity;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs beyond login: email activation, password change, profile editing, follows,
 * VIP tasks, used monthly tickets, recharge through each pay way, a chapter from the reader's pay
 * view, my orders and my show tickets, against the server replacement (payments stay unpaid).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	private LocalServer server;

	@Before
	public void startServer() throws Exception {
		server = LocalServer.startForApp();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The next screen of this class that the activity starts (a permission request on the way is passed over). */
	private static Intent started(Activity activity, Class<?> cls) throws Exception {
		// Started intents are drained in order, passing over those for other classes, until one
		// matches; the loop runs inside runUntil so intents started later by background replies
		// are still seen, for up to 10 seconds.
		final Intent[] found = new Intent[1];
		Screens.runUntil(() -> {
			Intent next;
			while (found[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) found[0] = next;
			}
			return found[0] != null;
		}, 10000);
		// On a timeout the failure message is the expected class name.
		assertNotNull(cls.getName(), found[0]);
		return found[0];
	}

	/** Waits for the login to finish, keeping this device's favourites if asked. */
	private static void finishLogin(ActivityUserLogin login) throws Exception {
		// The merge question is told apart from other question dialogs by the R.id.check view in
		// it.
		Callable<Boolean> mergeAsked = () -> Screens.questionShown()
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.check) != null;
		assertTrue(Screens.runUntil(() -> login.isFinishing() || mergeAsked.call(), 10000));
		// If the login stopped at the question, the positive button keeps this device's
		// favourites, and the screen must then finish within 5 seconds.
		if (!login.isFinishing()) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		assertTrue(Screens.runUntil(login::isFinishing, 5000));
	}

	/**
	 * Returns the live session user, so each call sees the values the screens have saved so far.
	 */
	private static SessionUser me() {
		return UserSession.getInstance().getUserInfo();
	}

	private static UserInfoResult profile(int uid) {
		// Reads the profile as the server holds it, signed with the current session key,
		// independent of what the screens show.
		return new ApiClient().getUserDetail(uid, me().getSessionKey());
	}

	@Test
	public void activationMailLetsTheLoginGoOn() throws Exception {
		// The server's seed account newbie@example.com is not activated yet: login answers 109.
		ActivityUserLogin login = Screens.typeAndLogin("newbie@example.com", "newbie-pass");
		// The login screen reacts to that answer by starting the activation screen, which is then
		// opened from that same intent.
		Intent activation = started(login, ActivityEmailActivation.class);
		ActivityEmailActivation screen = Screens.open(ActivityEmailActivation.class, activation);
		Screens.click(screen.findViewById(R.id.retry));
		// retry makes the server send the mail again; the server store keeps the last mail per
		// address.
		assertTrue(Screens.runUntil(() -> server.store.lastSentTo("newbie@example.com") != null, 10000));
		String mail = server.store.lastSentTo("newbie@example.com");
		// The owner opens the link in the mail.
		try (InputStream page = new URL(mail.substring(mail.indexOf("http"))).openStream()) {
			assertEquals("账号已激活", new Scanner(page, "UTF-8").useDelimiter("\\A").next());
		}
		Screens.click(screen.findViewById(R.id.ok_activation));
		assertTrue(screen.isFinishing());
		// The activation screen's result is handed to the login screen by hand, and the login then
		// carries on.
		shadowOf(login).receiveResult(activation, shadowOf(screen).getResultCode(), null);
		finishLogin(login);
		// The activated account is the server's user 2.
		assertEquals(2, me().getUserId());
	}

	@Test
	public void passwordChangeTakesEffectOnTheNextLogin() throws Exception {
		Screens.logIn();
		ActivityUserSetting setting = Screens.open(ActivityUserSetting.class, Screens.intent(ActivityUserSetting.class));
		Screens.click(setting.findViewById(R.id.change_password));
		ActivityChangePassword change = Screens.open(ActivityChangePassword.class,
				started(setting, ActivityChangePassword.class));
		((EditText) change.findViewById(R.id.et_old_password)).setText(Screens.PASSWORD);
		((EditText) change.findViewById(R.id.et_new_password)).setText("new-pass-1");
		((EditText) change.findViewById(R.id.et_compare_password)).setText("new-pass-1");
		Screens.click(change.findViewById(R.id.save));
		assertTrue(Screens.runUntil(change::isFinishing, 10000));
		// Saving the new password signs the user out, so the next login has to use it.
		assertFalse(UserSession.getInstance().isLoggedIn());

		ActivityUserLogin login = Screens.typeAndLogin(Screens.EMAIL, "new-pass-1");
		finishLogin(login);
		assertTrue(UserSession.getInstance().isLoggedIn());
	}

	@Test
	public void profileEditsReachTheServer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Screens.logIn();
		int uid = me().getUserId();
		ActivityUserCenter center = Screens.open(ActivityUserCenter.class,
				ActivityUserCenter.newIntent(RuntimeEnvironment.getApplication(), uid));
		// On one's own profile the title button opens the profile editor.
		Screens.click(center.findViewById(R.id.user_detail_Title_bt));
		ActivityUserEditor editor = Screens.open(ActivityUserEditor.class, started(center, ActivityUserEditor.class));

		Screens.click(editor.findViewById(R.id.user_nick_layout));
		ActivityEditNickName nick = Screens.open(ActivityEditNickName.class, started(editor, ActivityEditNickName.class));
		((EditText) nick.findViewById(R.id.nick_name)).setText("星河读者");
		Screens.click(nick.findViewById(R.id.save));
		assertTrue(Screens.runUntil(nick::isFinishing, 10000));

		Screens.click(editor.findViewById(R.id.user_from_layout));
		ActivityEditFrom from = Screens.open(ActivityEditFrom.class, started(editor, ActivityEditFrom.class));
		((EditText) from.findViewById(R.id.from)).setText("杭州");
		Screens.click(from.findViewById(R.id.save));
		assertTrue(Screens.runUntil(from::isFinishing, 10000));

		Screens.click(editor.findViewById(R.id.user_sign_layout));
		ActivityEditIntroduction intro = Screens.open(ActivityEditIntroduction.class,
				started(editor, ActivityEditIntroduction.class));
		((EditText) intro.findViewById(R.id.introduction)).setText("喜欢冒险漫画");
		Screens.click(intro.findViewById(R.id.save));
		assertTrue(Screens.runUntil(intro::isFinishing, 10000));

		// Privacy: hiding the collection sets bit 0 of the mask.
		Screens.click(editor.findViewById(R.id.collection_Layout));
		// The mask change shows up as the session user's getScore value, which must become 1.
		assertTrue(Screens.runUntil(() -> me().getScore() == 1, 10000));

		// Avatar: a GIF picked from the album is uploaded as it is (no crop, no decoding here).
		File gif = new File(RuntimeEnvironment.getApplication().getCacheDir(), "head.gif");
		try (FileOutputStream out = new FileOutputStream(gif)) {
			// The file holds only a GIF89a header and a short tail; it is never decoded.
			out.write("GIF89a-head".getBytes("US-ASCII"));
		}
		Screens.click(editor.findViewById(R.id.user_head_layout));
		Intent pick = started(editor, ActivitySelectPic.class);
		ArrayList<String> picked = new ArrayList<String>();
		picked.add(gif.getPath());
		// The picker's answer is delivered by hand, with the file path in select_pic_item.
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_pic_item", picked));
		// The uploaded address lands in the session user's getCity value; the wait ends once it
		// holds an /uploads/ path.
		assertTrue(Screens.runUntil(() -> me().getCity() != null && me().getCity().contains("/uploads/"), 10000));

		// The server-side profile must show every edit, the mask 1, and the same head address the
		// session user holds.
		UserInfoResult shown = profile(uid);
		assertEquals("星河读者", shown.userInfo.name);
		assertEquals("杭州", shown.userInfo.area);
		assertEquals("喜欢冒险漫画", shown.userInfo.intro);
		assertEquals(1, shown.maskFlag);
		assertEquals(me().getCity(), shown.userInfo.head);
		// The editor screen itself shows the new nickname too.
		assertEquals("星河读者", ((TextView) editor.findViewById(R.id.user_nick)).getText().toString());
	}

	@Test
	public void takenNicknameIsRefused() throws Exception {
		Screens.logIn();
		ActivityEditNickName nick = Screens.open(ActivityEditNickName.class, Screens.intent(ActivityEditNickName.class));
		// The seed user's name.
		((EditText) nick.findViewById(R.id.nick_name)).setText("官方编辑");
		Screens.click(nick.findViewById(R.id.save));
		TextView error = nick.findViewById(R.id.error);
		// The refusal shows nick_name_exists on the error line, and the screen stays open.
		assertTrue(Screens.runUntil(() -> nick.getString(R.string.nick_name_exists).contentEquals(error.getText()), 10000));
		assertFalse(nick.isFinishing());
	}

	@Test
	public void newAccountWithoutANameIsAskedForOne() {
		UserSession.getInstance().clearUser(RuntimeEnvironment.getApplication());
		// as the login starts it for a new account whose name is empty
		Intent intent = Screens.intent(ActivityEditNickName.class).putExtra("key_token", "t");
		ActivityEditNickName nick = Screens.open(ActivityEditNickName.class, intent);
		assertEquals("", ((EditText) nick.findViewById(R.id.nick_name)).getText().toString());
	}

	@Test
	public void followedUserIsListedAmongMyFollowing() throws Exception {
		Screens.logIn();
		// Another user's profile (the seed user 1), followed from its title button.
		ActivityUserCenter other = Screens.open(ActivityUserCenter.class,
				ActivityUserCenter.newIntent(RuntimeEnvironment.getApplication(), 1));
		View statusBox = other.findViewById(R.id.appDetailDownloadStatusBox);
		// Follow is clicked only after the status box is hidden.
		assertTrue(Screens.runUntil(() -> statusBox.getVisibility() == View.GONE, 10000));
		Screens.click(other.findViewById(R.id.user_detail_Title_bt));
		// The follow is confirmed on the server when user 1 has exactly one follower.
		assertTrue(Screens.runUntil(() -> profile(1).userInfo.followers == 1, 10000));

		ActivityUserCenter mine = Screens.open(ActivityUserCenter.class,
				ActivityUserCenter.newIntent(RuntimeEnvironment.getApplication(), me().getUserId()));
		Screens.click(mine.findViewById(R.id.user_detail_title_follow_v));
		Intent listIntent = started(mine, ActivityFollowersList.class);
		// The following count on one's own profile opens the list with follow_type 0.
		assertEquals(0, listIntent.getIntExtra("follow_type", -1));
		ActivityFollowersList list = Screens.open(ActivityFollowersList.class, listIntent);
		View root = list.getWindow().getDecorView();
		// The followed user's name must appear; on failure the message lists every text in the
		// window.
		assertTrue(AppLauncher.texts(root).toString(), Screens.runUntil(() -> AppLauncher.texts(root).contains("官方编辑"), 10000));
	}

	@Test
	public void vipTasksAreListedAndOnePlayedGivesItsDays() throws Exception {
		Screens.logIn();
		// Task 1's app has been played its 5 minutes, as the play timer records it.
		RegisterTask played = new RegisterTask();
		played.setId(1);
		// A span of 300000 ms, exactly 5 minutes, that ends now.
		played.setStartTime(new Date(System.currentTimeMillis() - 300000));
		played.setEndTime(new Date());
		new RegisterTaskService().save(played);
		// As ActivityLauncher and VipTasksRoute start it.
		ActivityController<ActivityVipTasks> screen = Robolectric.buildActivity(ActivityVipTasks.class,
				Screens.intent(ActivityVipTasks.class).putExtra("id", 0)).setup();
		ActivityVipTasks tasks = screen.get();
		RecyclerView list = tasks.findViewById(R.id.recycler_view);
		assertTrue(Screens.runUntil(() -> AppLauncher.texts(list).contains("方块消除"), 10000));
		// Back from the game, each row names its app and the VIP days it gives.
		screen.pause().resume();
		// Only after the resume does a row show task_success for 2 days.
		assertTrue(Screens.runUntil(() -> AppLauncher.texts(list).contains(tasks.getString(R.string.task_success, 2)), 5000));
		// Expected texts for the rows from adapter position 1 on, hence k + 1; each row must
		// contain all of its texts, whatever else it shows.
		String[][] rows = {{"小镇农场", tasks.getString(R.string.task_success, 2)}, {"单词卡片", tasks.getString(R.string.task_ready, 1)},
				{"方块消除", "试玩5分钟领1天会员", "2.00MB", tasks.getString(R.string.task_ready, 1)}};
		for (int k = 0; k < rows.length; k++) {
			List<String> row = AppLauncher.texts(list.findViewHolderForAdapterPosition(k + 1).itemView);
			assertTrue(row.toString(), row.containsAll(Arrays.asList(rows[k])));
		}
		// get_vip on the first of those rows claims the days: the toast names 2 days, and the
		// server's notification poll then reports vipDays 2.
		Screens.click(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.get_vip));
		assertTrue(Screens.runUntil(() -> tasks.getString(R.string.receive_vip_success_tips, 2).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(2, new ApiClient().pollNotifications(0, me().getSessionKey(), 0, 0, 0, 0, 0).vipDays);
	}

	@Test
	public void ticketsGivenToAMangaShowInTheUsageRecord() throws Exception {
		Screens.logIn();
		ApiClient api = new ApiClient();
		// Both calls must answer 0 before the screens open; the record expected below names the
		// manga and a usage of 2.
		assertEquals(0, api.completeMission(me().getUserId(), me().getSessionKey(), 2, "").code);
		assertEquals(0, api.buyMonthlyTicket(me().getUserId(), me().getSessionKey(), 1001, new int[] {1, 2}).code);

		ActivityMonthlyTicket tickets = Screens.open(ActivityMonthlyTicket.class, Screens.intent(ActivityMonthlyTicket.class));
		Screens.click(tickets.findViewById(R.id.usage_record));
		ActivityUsedMonthlyTicket used = Screens.open(ActivityUsedMonthlyTicket.class,
				started(tickets, ActivityUsedMonthlyTicket.class));
		RecyclerView list = used.findViewById(R.id.recycler_view);
		// Exactly one usage record is expected.
		assertTrue(Screens.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 10000));
		String row = AppLauncher.texts(list).toString();
		assertTrue(row, row.contains("星河剑客"));
		assertTrue(row, row.contains(used.getString(R.string.monthly_ticket_usage, 2)));
	}

	@Test
	public void rechargeThroughEachPayWayStaysUnpaid() throws Exception {
		// The permissions are granted up front so no pay way stops at a prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Screens.logIn();
		ActivityBukaWallet wallet = Screens.open(ActivityBukaWallet.class, Screens.intent(ActivityBukaWallet.class));
		Screens.click(wallet.findViewById(R.id.balance_layout));
		ActivityBukaRecharge recharge = Screens.open(ActivityBukaRecharge.class, started(wallet, ActivityBukaRecharge.class));
		ViewPager pager = recharge.findViewById(R.id.view_pager);
		// Seven pages are expected, and the loop confirms a recharge from each one.
		assertTrue(Screens.runUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 7, 10000));

		for (int page = 0; page < 7; page++) {
			pager.setCurrentItem(page, false);
			Screens.click(recharge.findViewById(R.id.confirm_recharge));
			Intent payIntent = started(recharge, ActivityPayForOrder.class);
			ArrayList<OrderPayWay> ways = payIntent.getParcelableArrayListExtra(ActivityPayForOrder.PAY_WAY_LIST);
			// Only the first pay way offered for each page is tried; ways 6, 8 and 9 need the
			// extra steps below.
			int way = ways.get(0).payWayId;
			ActivityPayForOrder pay = Screens.open(ActivityPayForOrder.class, payIntent);
			// Old toasts are cleared so the check below sees only this payment's toast.
			ShadowToast.reset();
			if (way == 6) {
				// Phone charge: a code is asked for the number, then confirmed.
				((EditText) pay.findViewById(R.id.mobile_number)).setText("13800000000");
				Screens.click(pay.findViewById(R.id.get_verification_code));
				// Waits until the code button is disabled and no longer reads sending, so the code
				// request has been answered.
				assertTrue(Screens.runUntil(() -> !pay.findViewById(R.id.get_verification_code).isEnabled()
						&& !pay.getString(R.string.sending).contentEquals(
								((TextView) pay.findViewById(R.id.get_verification_code)).getText()), 10000));
				((EditText) pay.findViewById(R.id.verification_code)).setText("1234");
			} else if (way == 9) {
				((EditText) pay.findViewById(R.id.mobile_number)).setText("13800000000");
			}
			Screens.click(pay.findViewById(R.id.pay_for_order));
			if (way == 8) {
				// Gash pays on its library's own screen, whose answer comes back as a result.
				Intent gash = started(pay, LibraryActivity.class);
				Activity library = Robolectric.buildActivity(LibraryActivity.class, gash).setup().get();
				// The library screen's result code and intent are handed back to the pay screen by
				// hand.
				shadowOf(pay).receiveResult(gash, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
			}
			if (way == 9) {
				// The operator's pay page opens; nothing is paid until it reports back.
				started(pay, ActivityMMH5Pay.class);
			} else {
				// Every way except 9 must end in a toast that is not paySuccess.
				assertTrue("way " + way, Screens.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
				assertFalse("way " + way + ": " + ShadowToast.getTextOfLatestToast(),
						pay.getString(R.string.paySuccess).equals(ShadowToast.getTextOfLatestToast()));
			}
			// For every way the pay screen stays open and its result is not 1, the code the
			// paid-order test expects on success.
			assertFalse("way " + way, pay.isFinishing());
			assertFalse("way " + way, shadowOf(pay).getResultCode() == 1);
		}
		// After all seven attempts the server still holds a wallet balance of 0.
		assertEquals(0, new ApiClient().getUserWallet(me().getUserId(), me().getSessionKey()).balance);
	}

	@Test
	public void lockedChapterInThePayViewLeadsToRecharge() throws Exception {
		Screens.logIn();
		// The reader shows the view for a chapter its index marks as paid (ReadState type 2).
		Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
		PayForChapterView view = new PayForChapterView(reader, false, true);
		final boolean[] unlocked = {false};
		view.setPayForChapterListener(new PayForChapterView.PayForChapterListener() {
			public void onPayStart() {
			}

			public void onPayResult(int result) {
			}

			public void onChapterUnlocked(int chapterId) {
				unlocked[0] = true;
			}

			public void onRechargeResult(int result) {
			}
		});
		reader.setContentView(view);
		ChapterPayInfo info = new ChapterPayInfo();
		info.mangaId = 1001;
		info.chapterId = 65539;
		info.mangaName = "星河剑客";
		info.showAutoPay = true;
		view.bindChapter(info, true);
		View ok = view.findViewById(R.id.pay_for_chapter_ok);
		// Waits until the button is shown before reading its text and the price.
		assertTrue(Screens.runUntil(() -> ok.isShown(), 10000));
		// No balance: the button recharges instead of buying.
		assertEquals(reader.getString(R.string.pay_for_chapter_recharge), ((TextView) ok).getText().toString());
		// The best coupon (10% off) is taken: 0.30 less 10% is to be paid.
		String price = ((TextView) view.findViewById(R.id.pay_for_chapter_price)).getText().toString();
		assertTrue(price, price.contains("0.27"));
		Screens.click(ok);
		// The click opens recharge, and onChapterUnlocked is never called.
		started(reader, ActivityBukaRecharge.class);
		assertFalse(unlocked[0]);
	}

	/** Places an order for goods 1 as the order form does. */
	private static PayWayResult placeGoodsOrder() {
		// The order must be accepted with code 0, or the calling test fails here.
		PayWayResult order = new ApiClient().placeOrder(me().getUserId(), 1, me().getSessionKey(), 1, 1500, 1500, "",
				"张三", "13800000000", "北京市某路1号", 0);
		assertEquals(0, order.code);
		return order;
	}

	@Test
	public void myOrdersListThePlacedOrder() throws Exception {
		Screens.logIn();
		// The order is placed through ApiClient; only the listing goes through the screens.
		placeGoodsOrder();
		// As the drawer's "my orders" opens it.
		ActivityUserOrder orders = Screens.open(ActivityUserOrder.class, Screens.intent(ActivityUserOrder.class));
		View root = orders.getWindow().getDecorView();
		assertTrue(AppLauncher.texts(root).toString(), Screens.runUntil(() -> AppLauncher.texts(root).contains("星河剑客 徽章"), 10000));
	}

	@Test
	public void paidShowTicketIsListedWithItsQrCode() throws Exception {
		Screens.logIn();
		// The test's own calls fill the balance: a recharge marked paid on the server.
		RechargeResponse recharge = new ApiClient().payRecharge(me().getSessionKey(), 1500, 1, "RECHARGE", "", "充值", "");
		// markPaid turns the recharge into a paid one in the server store, which is what fills the
		// balance.
		assertTrue(server.store.markPaid(recharge.payId));
		PayWayResult order = placeGoodsOrder();
		int orderId = order.orderId;
		// The order is paid from the balance on the pay screen, as ActivityBukaBuy opens it.
		ActivityPayForOrder pay = Screens.open(ActivityPayForOrder.class, Screens.intent(ActivityPayForOrder.class).putExtras(
				ActivityPayForOrder.buildArguments(orderId, 1500, "星河剑客 徽章", "星河剑客 徽章", "ORDER", "1," + orderId, true, order.payWays, 0)));
		// buka_layout selects paying from the balance before the pay button is pressed.
		Screens.click(pay.findViewById(R.id.buka_layout));
		Screens.click(pay.findViewById(R.id.pay_for_order));
		assertTrue(Screens.runUntil(pay::isFinishing, 10000));
		// Result code 1 marks the paid order.
		assertEquals(1, shadowOf(pay).getResultCode());

		// As the drawer's "my tickets" opens it.
		ActivityUserComicShowTicketList list = Screens.open(ActivityUserComicShowTicketList.class,
				Screens.intent(ActivityUserComicShowTicketList.class));
		ListView rows = list.findViewById(R.id.lv_ticket);
		assertTrue(AppLauncher.texts(list.getWindow().getDecorView()).toString(),
				Screens.runUntil(() -> rows.getAdapter().getCount() == 1 && rows.getChildCount() == 1, 10000));
		assertTrue(AppLauncher.texts(rows).toString(), AppLauncher.texts(rows).contains("星河剑客 徽章"));
		Screens.click(rows.getChildAt(0).findViewById(R.id.view_layer));
		ActivityUserTicketDetail detail = Screens.open(ActivityUserTicketDetail.class,
				started(list, ActivityUserTicketDetail.class));
		View root = detail.getWindow().getDecorView();
		assertTrue(Screens.runUntil(() -> {
			// The QR image is found by the tag qrcode_image_T plus the order id; the wait ends
			// once it has a drawable.
			View qr = root.findViewWithTag("qrcode_image_T" + orderId);
			return qr != null && ((ImageView) qr).getDrawable() != null;
		}, 10000));
	}
}
