/*
 * Runs the ticket, game and goods screens of the app against a local server that is restarted for
 * each test. Most tests sign in through Screens.logIn, open a screen, and poll with
 * Screens.runUntil until the server data is bound. Each test then follows the screen's launch to
 * the next one by taking the recorded intent with nextStarted and opening it with Screens.open.
 * Form results are read from the finished activity's result intent. For goods orders, that result
 * intent is fed back to the parent screen so the chain reaches the pay screen.
 */
package cn.elvetro.manga.md.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.elvetro.manga.logic.ActivityLauncher;
import cn.elvetro.manga.logic.AppInfo;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.SessionUser;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.wbk.ui.R;
import cn.elvetro.manga.ui.ActivityGoodsList;
import cn.elvetro.manga.ui.AppLauncher;
import cn.elvetro.manga.md.fragment.FragmentGameCenter;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * Monthly tickets, the game centre, physical goods with the order form, and a show's place and seat choice,
 * against the server replacement (payments stay unpaid).
 */
@RunWith(RobolectricTestRunner.class)
public class TicketGoodsScreensTest {
	/**
	 * Each test starts its own server, so tickets, orders and accounts made in one test are not
	 * seen by the next.
	 */
	private LocalServer server;

	@Before
	public void startServer() throws Exception {
		server = LocalServer.startForApp();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Pops the oldest intent the activity has recorded as started, checks that it targets the
	 * expected screen, and returns it. Each call consumes one intent, so the order of calls must
	 * follow the order of launches.
	 */
	private Intent nextStarted(Activity activity, Class<?> cls) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void myMonthlyTicketsAndTheirUsageRecord() throws Exception {
		Screens.logIn();
		// VIP task 1's gift carries 5 tickets, as the VIP task list completes it.
		SessionUser me = UserSession.getInstance().getUserInfo();
		// Uses the signed-in user's id and session key. Code 0 must come back before the ticket
		// list is opened.
		assertEquals(0, new ApiClient().completeMission(me.getUserId(), me.getSessionKey(), 1, "").code);
		ActivityMonthlyTicket tickets = Screens.open(ActivityMonthlyTicket.class, Screens.intent(ActivityMonthlyTicket.class));
		// The five tickets share one period, so they show as one row.
		final RecyclerView list = (RecyclerView) tickets.findViewById(R.id.recycler_view);
		// Exactly one row is required, not at least one.
		assertTrue(Screens.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 10000));
		// Clears earlier launches, so nextStarted sees only what the usage-record tap starts.
		shadowOf(tickets).clearNextStartedActivities();
		Screens.click(tickets.findViewById(R.id.usage_record));
		ActivityUsedMonthlyTicket used = Screens.open(ActivityUsedMonthlyTicket.class, nextStarted(tickets, ActivityUsedMonthlyTicket.class));
		// The condition never holds, so this just runs the looper for about 1 s and the result is
		// ignored. The usage screen gets time to load and must still be open afterwards.
		Screens.runUntil(() -> false, 1000);
		assertTrue(!used.isFinishing());
	}

	@Test
	public void monthlyTicketRankListsManga() throws Exception {
		// As ActivityMonthlyTicketRank.start builds it for the ranking entry (func 108).
		Intent intent = Screens.intent(ActivityMonthlyTicketRank.class).putExtra("func", 108).putExtra("param", "");
		ActivityMonthlyTicketRank rank = Screens.open(ActivityMonthlyTicketRank.class, intent);
		final RecyclerView list = (RecyclerView) rank.findViewById(R.id.recycler_view);
		// Only a non-empty ranking is required. The number of entries is not checked.
		assertTrue(Screens.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000));
	}

	@Test
	public void gameCentreListsItsGames() throws Exception {
		ActivityGameCenter centre = Screens.open(ActivityGameCenter.class, Screens.intent(ActivityGameCenter.class));
		final RecyclerView list = (RecyclerView) centre.findViewById(R.id.recycler_view);
		assertTrue(Screens.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000));
		// A game whose download failed shows 继续; tapping it resumes the download (暂停), not 安装 of a partial file.
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		// Waits until scrolling has bound a row that has an install button.
		assertTrue(Screens.runUntil(() -> list.findViewById(R.id.app_install) != null, 10000));
		FragmentGameCenter games = (FragmentGameCenter) centre.getSupportFragmentManager().findFragmentById(R.id.game_center);
		// Both this lookup and the button lookup below use list.findViewById, which returns the
		// first match among the list's children.
		games.onDownloadFinished(((AppInfo) list.findViewById(R.id.rl_app).getTag()).downloadUrl, 1);
		TextView install = (TextView) list.findViewById(R.id.app_install);
		assertEquals("继续", install.getText().toString());
		// Screens.click idles the looper, so the label can be read straight after the tap.
		Screens.click(install);
		assertEquals("暂停", install.getText().toString());
	}

	@Test
	public void physicalGoodsOrderFormLeadsToAnUnpaidOrder() throws Exception {
		Screens.logIn();
		// As ActivityNavigator.startPhysicalGoods builds it for goods of the 周边 tab (class 4).
		Intent intent = Screens.intent(ActivityPhysicalGoods.class).putExtra("key_clsid", 4).putExtra("key_gid", 2)
				.putExtra("ref", 0).putExtra("ref_param", "");
		ActivityPhysicalGoods goods = Screens.open(ActivityPhysicalGoods.class, intent);
		final TextView title = (TextView) goods.findViewById(R.id.tv_goods_title);
		// The title is polled for, because it arrives only with the server's goods detail.
		assertTrue(Screens.runUntil(() -> "猫咪侦探社 挂件".contentEquals(title.getText()), 10000));
		// Clears earlier launches, so nextStarted sees only what the buy button starts.
		shadowOf(goods).clearNextStartedActivities();
		Screens.click(goods.findViewById(R.id.bt_buy_goods));
		Intent formIntent = nextStarted(goods, ActivitySubmitOrder.class);
		ActivitySubmitOrder form = Screens.open(ActivitySubmitOrder.class, formIntent);
		// The first buy happens with name, phone and address still empty, and the form must stay
		// open.
		Screens.click(form.findViewById(R.id.bt_buy));
		assertTrue(!form.isFinishing());
		((EditText) form.findViewById(R.id.et_name)).setText("张三");
		((EditText) form.findViewById(R.id.et_tel)).setText("13800000000");
		((EditText) form.findViewById(R.id.et_address)).setText("北京市某路1号");
		// One tap on the add button raises the quantity to 2, as the num check below confirms.
		Screens.click(form.findViewById(R.id.iv_goods_add));
		Screens.click(form.findViewById(R.id.bt_buy));
		assertTrue(form.isFinishing());
		Intent data = shadowOf(form).getResultIntent();
		assertEquals(2, data.getIntExtra("num", 0));
		// The total must be twice the unit price, for example 2 × 600 = 1200.
		assertEquals(2 * data.getIntExtra("price", 0), data.getIntExtra("totalPrice", 0));

		// The order is placed and waits, unpaid, on the pay screen.
		shadowOf(goods).receiveResult(formIntent, Activity.RESULT_OK, data);
		final java.util.List<String> started = new java.util.ArrayList<String>();
		// Each poll drains every recorded launch, since others may come before the pay screen. The
		// check matches the pay screen's class name in their string form.
		boolean paying = Screens.runUntil(() -> {
			Intent next;
			while ((next = shadowOf(goods).getNextStartedActivity()) != null) {
				started.add(String.valueOf(next));
			}
			return started.toString().contains(ActivityPayForOrder.class.getName());
		}, 10000);
		// On failure, the message lists every intent that was started.
		assertTrue(started.toString(), paying);
	}

	@Test
	public void showTicketOrderFormReturnsTheChosenStyle() throws Exception {
		Screens.logIn();
		// As ActivityNavigator.startComicShow builds it for a show of the 漫展 tab (class 2) without a venue.
		Intent intent = Screens.intent(ActivityComicShow.class).putExtra("key_clsid", 2).putExtra("key_gid", 3)
				.putExtra("ref", 0).putExtra("ref_param", "");
		ActivityComicShow show = Screens.open(ActivityComicShow.class, intent);
		// The buy button shows the price once the show's detail has loaded.
		assertTrue(Screens.runUntil(() -> {
			// The button is looked up afresh on each poll and may still be null before the detail
			// loads.
			TextView buy = (TextView) show.findViewById(R.id.bt_buy_ticket);
			return buy != null && buy.getText().length() > 0;
		}, 10000));
		// Clears earlier launches, so nextStarted sees only what the buy button starts.
		shadowOf(show).clearNextStartedActivities();
		Screens.click(show.findViewById(R.id.bt_buy_ticket));
		ActivityOrderTicket order = Screens.open(ActivityOrderTicket.class, nextStarted(show, ActivityOrderTicket.class));
		final ViewGroup styles = (ViewGroup) order.findViewById(R.id.style_group);
		assertTrue(Screens.runUntil(() -> Screens.findByText(styles, "猫咪侦探社 见面会") != null, 10000));
		// Confirmed without touching any style, so the values checked next are whatever the screen
		// has selected on its own.
		Screens.click(order.findViewById(R.id.ok));
		assertTrue(order.isFinishing());
		Intent data = shadowOf(order).getResultIntent();
		// The default 0 in getIntExtra makes a missing extra fail the check.
		assertEquals(3, data.getIntExtra("style_id", 0));
		assertEquals(1200, data.getIntExtra("total_price", 0));
	}

	@Test
	public void showSeatsArePickedAndTheirTicketOrderWaitsUnpaid() throws Exception {
		AppLauncher.grantStorage();
		Screens.logIn();
		// The goods centre as the category grid's 周边商城 group (func 104) opens it; the show is tapped in its 漫展 tab.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLauncher.openCategory(host, 104, "", "周边商城", 0);
		ActivityGoodsList centre = Screens.open(ActivityGoodsList.class, nextStarted(host, ActivityGoodsList.class));
		final ListView shows = (ListView) centre.findViewById(R.id.list);
		assertTrue(Screens.runUntil(() -> Screens.findByText(shows, "星河剑客 徽章") != null, 10000));
		// Each row shows its short text under the name.
		assertNotNull(Screens.findByText(shows, "金属徽章一枚"));
		// getPositionForView gives the adapter position of the row that holds the matched text.
		int position = shows.getPositionForView(Screens.findByText(shows, "星河剑客 徽章"));
		// performItemClick needs the row's child view, whose index is the position minus the first
		// visible position. For example, position 3 with first visible 1 gives child 2.
		shows.performItemClick(shows.getChildAt(position - shows.getFirstVisiblePosition()), position, shows.getItemIdAtPosition(position));
		ActivityComicShow show = Screens.open(ActivityComicShow.class, nextStarted(centre, ActivityComicShow.class));
		assertTrue(Screens.runUntil(() -> AppLauncher.texts(show.getWindow().getDecorView()).contains("星河剑客 徽章"), 10000));
		// For this show the buy button leads to the place picker, not to ActivityOrderTicket as in
		// the test above.
		Screens.click(show.findViewById(R.id.bt_buy_ticket));
		ActivityPickPlaceArea place = Screens.open(ActivityPickPlaceArea.class, nextStarted(show, ActivityPickPlaceArea.class));
		final ViewGroup areas = (ViewGroup) place.findViewById(R.id.area_rg);
		assertTrue(Screens.runUntil(() -> Screens.findByText(areas, "B区") != null, 10000));
		Screens.click(Screens.findByText(areas, "B区"));
		ActivityPickAreaSeat seats = Screens.open(ActivityPickAreaSeat.class, nextStarted(place, ActivityPickAreaSeat.class));
		final View seatOk = seats.findViewById(R.id.seat_ok);
		final View map = seats.findViewById(R.id.pick_seat);
		// A height above 0 means the seat map has been laid out, so the taps below land at real
		// coordinates.
		assertTrue(Screens.runUntil(() -> map.getHeight() > 0 && AppLauncher.texts(seats.getWindow().getDecorView()).contains("请选择座位"), 10000));
		// Taps on the row of four, right and left of its middle: the third and the second seat.
		for (float x : new float[] {map.getWidth() / 2f + 1, map.getWidth() / 2f - 5}) {
			// Both taps are at the vertical middle of the map.
			float y = map.getHeight() / 2f;
			// A DOWN followed by an UP at the same point forms one tap. The event times and meta
			// state are all 0.
			map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
			map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		}
		// The confirm button is enabled only after both seats have been picked.
		assertTrue(seatOk.isEnabled());
		Screens.click(seatOk);
		// A one-element array lets the lambda store the intent it pops, because a captured local
		// cannot be reassigned.
		Intent[] pay = new Intent[1];
		assertTrue(Screens.runUntil(() -> (pay[0] = shadowOf(seats).getNextStartedActivity()) != null, 10000));
		// One order of both seats, at their total (¥15 each), is placed and handed, unpaid, to the pay screen.
		assertEquals(ActivityPayForOrder.class.getName(), pay[0].getComponent().getClassName());
		// ORDER_ARGS must be "1," followed by the order id the same intent carries. For example,
		// id 57 gives "1,57".
		assertEquals("1," + pay[0].getIntExtra(ActivityPayForOrder.ORDER_ID, 0), pay[0].getStringExtra(ActivityPayForOrder.ORDER_ARGS));
		// Two seats at 1500 each give 3000.
		assertEquals(2 * 1500, pay[0].getIntExtra(ActivityPayForOrder.ORDER_PRICE, 0));
	}
}
