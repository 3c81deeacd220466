/*
 * Drives the wallet, redeem code, coupon, VIP and pay screens under Robolectric against a
 * LocalServer that is started and logged into before each test and stopped after it. Each test
 * opens a screen with Screens.open and taps its views. It then polls with Screens.runUntil until
 * the server's answer shows up in a view, dialog, toast or the next started activity. The last
 * test follows one chapter price through several steps, and the server's stored wallet carries it
 * across them: the page loader's posted ReadState, the recharge-for-chapter screen, the pay
 * screen, a recharge marked paid, the order screen and the wallet balance read back through
 * ApiClient.
 */
package cn.elvetro.manga.md.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import cn.elvetro.manga.cache.ChapterPageLoader;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.SessionUser;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.model.ReadState;
import cn.elvetro.manga.util.NumberFormatter;
import cn.elvetro.wbk.ui.R;
import cn.elvetro.manga.ui.AppLauncher;

import localserver.LocalServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Wallet, redeem code, VIP plans and the pay screen, against the server replacement; payments
 * answer unpaid through the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletPayScreensTest {
	/**
	 * Tests also reach into this server directly: its store marks a payment paid in the last test.
	 */
	private LocalServer server;

	@Before
	public void startServer() throws Exception {
		// The server is started before login and the storage grant, so each test begins with a
		// logged-in session on a running server.
		server = LocalServer.startForApp();
		AppLauncher.grantStorage();
		Screens.logIn();
	}

	@After
	public void stopServer() {
		// Stopping here pairs each startForApp with a stop, one per test.
		server.stop();
	}

	@Test
	public void redeemedCodeReachesTheWallet() throws Exception {
		ActivityBukaConversionCode redeem = Screens.open(ActivityBukaConversionCode.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityBukaConversionCode.class));
		((EditText) redeem.findViewById(R.id.code_edittext)).setText("WELCOME100");
		// The dialog showing before submit is kept so the wait below can tell the redeem result
		// apart from it; a plain non-null check would pass at once if an older dialog were still
		// recorded.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Screens.click(redeem.findViewById(R.id.submit));
		assertTrue(Screens.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before && Screens.questionShown(), 10000));
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the result dialog is what closes the redeem screen, so the next wait checks
		// isFinishing.
		result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.runUntil(redeem::isFinishing, 2000));

		ActivityBukaWallet wallet = Screens.open(ActivityBukaWallet.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityBukaWallet.class));
		TextView balance = wallet.findViewById(R.id.balance);
		// The balance text stays empty until the wallet answer arrives, so a non-empty text marks
		// the load as done.
		assertTrue(Screens.runUntil(() -> balance.getText().length() > 0, 10000));
		// The code's 100 coins, kept in thousandths, are shown as 100.
		assertEquals(wallet.getString(R.string.buka_money_num, NumberFormatter.formatTwoDecimals(100)), balance.getText().toString());
	}

	@Test
	public void mangaCouponsAreListed() throws Exception {
		Bundle args = new Bundle();
		// These values travel inside a nested "args" bundle, not as top-level extras.
		args.putInt("type", 1);
		args.putInt("cls", 1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityUserCoupons.class)
				.putExtra("args", args).putExtra("title", "漫画优惠券");
		ActivityUserCoupons coupons = Screens.open(ActivityUserCoupons.class, intent);
		ListView list = coupons.findViewById(R.id.list_view);
		// The adapter is null until the coupon list loads, so both null and an empty count keep
		// the wait going.
		assertTrue(Screens.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
		assertTrue(AppLauncher.texts(list).contains("漫画9折券"));
		assertTrue(AppLauncher.texts(list).contains("有效期 2026-01-01 至 2027-12-31"));
	}

	@Test
	public void vipPlanIsOrderedAndWaitsOnThePayScreen() throws Exception {
		ActivityVip vip = Screens.open(ActivityVip.class, new Intent(RuntimeEnvironment.getApplication(), ActivityVip.class));
		ViewPager pager = vip.findViewById(R.id.view_pager);
		assertTrue(Screens.runUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0, 10000));
		ViewGroup plans = vip.findViewById(R.id.group_layout);
		// Child 1 of the plan group is the second plan; its vip_layout is tapped before ok places
		// the order.
		Screens.click(plans.getChildAt(1).findViewById(R.id.vip_layout));
		Screens.click(vip.findViewById(R.id.ok));
		// The one-element array lets the lambda hand back the Intent it found, since a lambda
		// cannot assign a local variable.
		Intent[] pay = new Intent[1];
		assertTrue(Screens.runUntil(() -> (pay[0] = shadowOf(vip).getNextStartedActivity()) != null, 10000));
		// The second plan's order is placed and handed, unpaid, to the pay screen.
		assertEquals(ActivityPayForOrder.class.getName(), pay[0].getComponent().getClassName());
		// ORDER_ARGS must name the same order as ORDER_ID: the expected text is "297," followed by
		// that id.
		int orderId = pay[0].getIntExtra(ActivityPayForOrder.ORDER_ID, 0);
		assertEquals("297," + orderId, pay[0].getStringExtra(ActivityPayForOrder.ORDER_ARGS));
		// Prices are in hundredths of a yuan, as the recharge test shows with 3000 for a ¥30 item.
		assertEquals(3000, pay[0].getIntExtra(ActivityPayForOrder.ORDER_PRICE, 0));
	}

	/** Where the reader learns the price of a chapter it can't open: the state its page loader posts. */
	public static class PriceState {
		/**
		 * Last ReadState delivered while this object was registered; it stays null if none was
		 * posted.
		 */
		ReadState posted;

		/**
		 * EventBus calls this for each ReadState posted while the object is registered; a later
		 * post replaces the earlier one.
		 */
		@Subscribe
		public void onEvent(ReadState state) {
			posted = state;
		}
	}

	/**
	 * Formats coin amounts with the same NumberFormatter the screens use, so the expected text
	 * matches theirs digit for digit.
	 */
	private static String amount(double coins) {
		return NumberFormatter.formatTwoDecimals(coins);
	}

	@Test
	public void chapterAmountAgreesFromRechargeToTheWallet() throws Exception {
		// 第3话 of 星河剑客 (¥0.30), not bought: the index server's answer, where the client keeps a fetched index.
		AppLauncher.saveIndex(server, 65539, AppPaths.getCacheDirByIds(1001, 65539, 0));
		// Registration covers only the getPage call, so price.posted is read right after
		// unregistering; the test relies on the state being delivered before getPage returns.
		PriceState price = new PriceState();
		EventBus.getDefault().register(price);
		ChapterPageLoader.getInstance().getPage(1001, 65539, 0, null);
		EventBus.getDefault().unregister(price);
		// The recharge-for-chapter screen with that price; its preselected item is ¥30 for 30 漫币.
		ActivityRechargeForChapter forChapter = Screens.open(ActivityRechargeForChapter.class, Screens.intent(ActivityRechargeForChapter.class)
				.putExtras(price.posted.extras).putExtra("mid", 1001).putExtra("cid", 65539));
		// The price view already carries the chapter price from the extras, before any server
		// answer.
		assertTrue(((TextView) forChapter.findViewById(R.id.price)).getText().toString().contains(amount(0.3)));
		ViewGroup items = forChapter.findViewById(R.id.recharge_item_container);
		// The three recharge items come from the server, so the test waits until all are added
		// before reading item 1.
		assertTrue(Screens.runUntil(() -> items.getChildCount() == 3, 10000));
		assertEquals(forChapter.getString(R.string.n_buka_money, amount(30)),
				((TextView) items.getChildAt(1).findViewById(R.id.pay_for_chapter_recharge_type_price_buka)).getText().toString());
		Screens.click(forChapter.findViewById(R.id.ok));
		// No wait is needed here: the click records the started activity at once.
		Intent recharge = shadowOf(forChapter).getNextStartedActivity();
		assertEquals(3000, recharge.getIntExtra(ActivityPayForOrder.ORDER_PRICE, 0));
		ActivityPayForOrder pay = Screens.open(ActivityPayForOrder.class, recharge);
		Screens.click(pay.findViewById(R.id.alipay_layout));
		// Clearing toasts first keeps an earlier toast from satisfying the wait below.
		ShadowToast.reset();
		Screens.click(pay.findViewById(R.id.pay_for_order));
		assertTrue(Screens.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		assertFalse(pay.isFinishing());
		// The stand-in leaves the order unpaid: the screen says so and stays for another way.
		String told = ShadowToast.getTextOfLatestToast();
		// Either message is accepted; payFailed is formatted with 0.
		assertTrue(told, told.equals(pay.getString(R.string.payCanceled)) || told.equals(pay.getString(R.string.payFailed, 0)));

		// The provider reports a ¥30 recharge paid (the test's own call): 30 漫币.
		SessionUser me = UserSession.getInstance().getUserInfo();
		ApiClient api = new ApiClient();
		// payRecharge is made with the recharge screen's ORDER_ARGS, and the payId it returns is
		// marked paid in the server's store; markPaid must report success.
		assertTrue(server.store.markPaid(api.payRecharge(me.getSessionKey(), 3000, 1, "RECHARGE",
				recharge.getStringExtra(ActivityPayForOrder.ORDER_ARGS), "", "").payId));
		// The wallet keeps thousandths: 30 coins are 30 * 1000 = 30000.
		assertEquals(30 * 1000, api.getUserWallet(me.getUserId(), me.getSessionKey()).balance);
		// The order screen, its pay screen and the balance way all name 0.30, which the balance pays.
		ActivityPlaceChapterOrder order = Screens.open(ActivityPlaceChapterOrder.class, Screens.intent(ActivityPlaceChapterOrder.class)
				.putExtra("mid", 1001).putExtra("cid", 65539).putExtra("manga_name", "星河剑客"));
		TextView single = order.findViewById(R.id.single_text);
		// The order screen loads the price from the server, so the test waits until the
		// single-chapter text names it.
		assertTrue(Screens.runUntil(() -> single.getText().toString().contains(amount(0.3)), 10000));
		Screens.click(order.findViewById(R.id.place_order));
		Intent[] next = new Intent[1];
		assertTrue(Screens.runUntil(() -> (next[0] = shadowOf(order).getNextStartedActivity()) != null, 10000));
		ActivityPayForOrder chapterPay = Screens.open(ActivityPayForOrder.class, next[0]);
		assertEquals(chapterPay.getString(R.string.order_price_rmb, amount(0.3)),
				((TextView) chapterPay.findViewById(R.id.order_price)).getText().toString());
		assertEquals(chapterPay.getString(R.string.buka_pay_desc, amount(0.3), amount(30)),
				((TextView) chapterPay.findViewById(R.id.buka_desc)).getText().toString());
		Screens.click(chapterPay.findViewById(R.id.buka_layout));
		Screens.click(chapterPay.findViewById(R.id.pay_for_order));
		assertTrue(Screens.runUntil(chapterPay::isFinishing, 10000));
		// Paying 0.30 coins from the balance takes 300 thousandths: 30000 - 300 = 29700.
		assertEquals(30 * 1000 - 300, api.getUserWallet(me.getUserId(), me.getSessionKey()).balance);
	}
}
