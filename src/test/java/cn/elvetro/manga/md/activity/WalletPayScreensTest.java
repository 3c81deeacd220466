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

import java.util.ArrayList;

import cn.elvetro.manga.md.model.OrderPayWay;
import cn.elvetro.manga.util.NumberFormatter;
import cn.elvetro.wbk.ui.R;
import cn.elvetro.manga.ui.AppLauncher;

import localserver.LocalServer;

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
	private LocalServer server;

	@Before
	public void startServer() throws Exception {
		server = LocalServer.startForApp();
		AppLauncher.grantStorage();
		Screens.logIn();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void redeemedCodeReachesTheWallet() throws Exception {
		ActivityBukaConversionCode redeem = Screens.open(ActivityBukaConversionCode.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityBukaConversionCode.class));
		((EditText) redeem.findViewById(R.id.code_edittext)).setText("WELCOME100");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Screens.click(redeem.findViewById(R.id.submit));
		assertTrue(Screens.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before && Screens.questionShown(), 10000));
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.runUntil(redeem::isFinishing, 2000));

		ActivityBukaWallet wallet = Screens.open(ActivityBukaWallet.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityBukaWallet.class));
		TextView balance = wallet.findViewById(R.id.balance);
		assertTrue(Screens.runUntil(() -> balance.getText().length() > 0, 10000));
		// The code's 100 coins are kept in thousandths and shown as 0.1.
		assertEquals(wallet.getString(R.string.buka_money_num, NumberFormatter.formatTwoDecimals(0.1)), balance.getText().toString());
	}

	@Test
	public void mangaCouponsAreListed() throws Exception {
		Bundle args = new Bundle();
		args.putInt("type", 1);
		args.putInt("cls", 1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityUserCoupons.class)
				.putExtra("args", args).putExtra("title", "漫画优惠券");
		ActivityUserCoupons coupons = Screens.open(ActivityUserCoupons.class, intent);
		ListView list = coupons.findViewById(R.id.list_view);
		assertTrue(Screens.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
		assertTrue(AppLauncher.texts(list).contains("漫画9折券"));
	}

	@Test
	public void vipPlanIsOrderedAndWaitsOnThePayScreen() throws Exception {
		ActivityVip vip = Screens.open(ActivityVip.class, new Intent(RuntimeEnvironment.getApplication(), ActivityVip.class));
		ViewPager pager = vip.findViewById(R.id.view_pager);
		assertTrue(Screens.runUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0, 10000));
		ViewGroup plans = vip.findViewById(R.id.group_layout);
		Screens.click(plans.getChildAt(1).findViewById(R.id.vip_layout));
		Screens.click(vip.findViewById(R.id.ok));
		Intent[] pay = new Intent[1];
		assertTrue(Screens.runUntil(() -> (pay[0] = shadowOf(vip).getNextStartedActivity()) != null, 10000));
		// The second plan's order is placed and handed, unpaid, to the pay screen.
		assertEquals(ActivityPayForOrder.class.getName(), pay[0].getComponent().getClassName());
		int orderId = pay[0].getIntExtra(ActivityPayForOrder.ORDER_ID, 0);
		assertEquals("297," + orderId, pay[0].getStringExtra(ActivityPayForOrder.ORDER_ARGS));
		assertEquals(3000, pay[0].getIntExtra(ActivityPayForOrder.ORDER_PRICE, 0));
	}

	@Test
	public void unpaidAlipayOrderStaysOnThePayScreen() throws Exception {
		OrderPayWay alipay = new OrderPayWay();
		alipay.payWayId = 1;
		alipay.name = "支付宝";
		ArrayList<OrderPayWay> ways = new ArrayList<OrderPayWay>();
		ways.add(alipay);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPayForOrder.class)
				.putExtras(ActivityPayForOrder.buildArguments(0, 600, "充值 6.00", "充值 6.00", "RECHARGE", "8000,6000",
						true, ways, 0));
		ActivityPayForOrder pay = Screens.open(ActivityPayForOrder.class, intent);
		Screens.click(pay.findViewById(R.id.alipay_layout));
		ShadowToast.reset();
		Screens.click(pay.findViewById(R.id.pay_for_order));
		assertTrue(Screens.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		assertFalse(pay.isFinishing());
		// The stand-in leaves the order unpaid: the screen says so and stays for another way.
		String told = ShadowToast.getTextOfLatestToast();
		assertTrue(told, told.equals(pay.getString(R.string.payCanceled)) || told.equals(pay.getString(R.string.payFailed, 0)));
	}
}
