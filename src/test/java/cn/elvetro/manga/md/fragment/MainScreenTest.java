/*
 * Builds ActivityMain with Robolectric against a LocalServer started for each test, with storage
 * permissions granted, and checks its pages, feeds, favourites, drawer, first-run guide, back
 * handling and schedule page. Helpers find pages by their "main_panel:" fragment tags, reach each
 * page's recycler_view and search view trees for visible ids. runUntil advances the main looper so
 * server answers posted back to it are handled before a condition is read. stopServer clears the
 * logged-in user and the reply count, so a test that sets either leaves the next one logged out
 * with no badge. openMain writes the guide preference first, which decides whether the first-run
 * guide fragment opens.
 */
package cn.elvetro.manga.md.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.ReadSyncManager;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.SessionUser;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.activity.ActivityMain;
import cn.elvetro.manga.md.activity.ActivityRecommendMore;
import cn.elvetro.manga.md.activity.ActivityWebDialog;
import cn.elvetro.manga.md.fragment.recommend.FragmentRecommendMore;
import cn.elvetro.manga.md.fragment.recommend.FragmentRecommendV3;
import cn.elvetro.manga.md.fragment.recommend.FragmentRecommendV4;
import cn.elvetro.manga.md.model.order.ScheduleResultEvent;
import cn.elvetro.manga.md.unread.UnreadCount;
import cn.elvetro.manga.md.widget.ASRPageIndicator;
import cn.elvetro.manga.md.widget.NoScrollViewPager;
import cn.elvetro.manga.ui.ActivityCategory;
import cn.elvetro.manga.ui.FragmentBaseWeb;
import cn.elvetro.manga.util.NightModeManager;
import cn.elvetro.manga.util.TimeUtils;
import cn.elvetro.wbk.ui.R;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * The phone main screen as the startup opens it: the four pages, their feeds from the server
 * replacement, the favourites page, the drawer, the first-run guide and the exit confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Started per test; its host is read when checking the sign-in page URL.
	 */
	private LocalServer server;
	private Context app;

	@Before
	public void startServer() throws Exception {
		server = LocalServer.startForApp();
		app = RuntimeEnvironment.getApplication();
		// The splash has asked for storage before the main screen opens.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void stopServer() {
		// Undoes what some tests set: the logged-in user and the unread reply count.
		UserSession.getInstance().clearUser(app);
		UnreadCount.getInstance().setReplyCount(app, 0);
		server.stop();
	}

	private ActivityMain openMain(boolean guideShown) {
		// The guide flag is written before the activity is built and set up, so onCreate already
		// reads it.
		SettingsPrefs.getInstance().setHasShownNewUserGuide(app, guideShown);
		return Robolectric.buildActivity(ActivityMain.class, new Intent(app, ActivityMain.class)).setup().get();
	}

	/**
	 * Polls until the condition holds or maxMillis of real time passes. Each round advances the
	 * main looper by 100 ms of simulated time, then sleeps 20 ms so background threads can finish.
	 * A last check after the deadline decides the result.
	 */
	private static boolean runUntil(Callable<Boolean> condition, long maxMillis) throws Exception {
		long end = System.currentTimeMillis() + maxMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		return condition.call();
	}

	private static Fragment page(ActivityMain main, int index) {
		// Returns null if no page with that index has been added.
		return main.getSupportFragmentManager().findFragmentByTag("main_panel:" + index);
	}

	private static RecyclerView list(Fragment fragment) {
		return (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
	}

	private static int count(RecyclerView list) {
		// A list with no adapter yet counts as empty.
		return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
	}

	/**
	 * Returns the first position with the view type whose holder is bound, that is laid out on
	 * screen, or -1; a matching item scrolled out of view is not found.
	 */
	private static int positionOfType(RecyclerView list, int viewType) {
		for (int i = 0; i < count(list); i++) {
			if (list.getAdapter().getItemViewType(i) == viewType && list.findViewHolderForAdapterPosition(i) != null) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Depth-first search that skips invisible or gone matches, unlike findViewById. The children
	 * of a hidden match are still searched.
	 */
	private static View findById(View root, int id) {
		if (root.getId() == id && root.getVisibility() == View.VISIBLE) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findById(group.getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void mainScreenHasFourPagesTabsAndDrawer() {
		ActivityMain main = openMain(true);
		LinearLayout tabs = (LinearLayout) main.findViewById(R.id.tab_layout);
		NoScrollViewPager pager = (NoScrollViewPager) main.findViewById(R.id.panel_view_pager);
		// Four tabs and four pager pages.
		assertEquals(4, tabs.getChildCount());
		assertEquals(4, pager.getAdapter().getCount());
		// Tab 1 (recommend) is the default start page.
		assertEquals(1, pager.getCurrentItem());
		assertTrue(page(main, 0) instanceof FragmentPickedRecommend);
		assertTrue(page(main, 1) instanceof FragmentRecommend);
		assertTrue(page(main, 2) instanceof FragmentCategoryGrid);
		assertTrue(page(main, 3) instanceof FragmentFavorite);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_main_drawer) instanceof FragmentMainDrawer);

		// The tab click moves the pager; idling runs what the click posted.
		tabs.getChildAt(3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, pager.getCurrentItem());
	}

	@Test
	public void pickedAndRecommendFeedsShowTheServersSections() throws Exception {
		ActivityMain main = openMain(true);
		// The recommend feed lives in a child fragment of page 1, so its fragments are searched on
		// every poll.
		final FragmentManager children = page(main, 1).getChildFragmentManager();
		assertTrue("recommend feed stayed empty", runUntil(() -> {
			for (Fragment f : children.getFragments()) {
				if (f instanceof FragmentRecommendV4 && f.getView() != null && positionOfType(list(f), 13) >= 0) return true;
			}
			return false;
		}, 10000));

		((LinearLayout) main.findViewById(R.id.tab_layout)).getChildAt(0).performClick();
		// The picked feed is looked up by its CLASS_NAME tag after its tab is selected.
		final Fragment picked = page(main, 0).getChildFragmentManager().findFragmentByTag(FragmentRecommendV3.CLASS_NAME);
		assertNotNull(picked);
		// The page's first section is the picture gallery (type 13); the other sections follow it.
		assertTrue("picked feed stayed empty", runUntil(() -> picked.getView() != null
				&& positionOfType(list(picked), 13) == 0 && count(list(picked)) > 2, 10000));
		// The gallery's dots number its pictures, not its endless pages, and the screen draws.
		ASRPageIndicator dots = (ASRPageIndicator) list(picked).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.page_indicator);
		assertEquals(3, dots.getPageCount());
		View root = main.getWindow().getDecorView();
		// Draws the whole window into a bitmap of its size; the test fails if drawing throws.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void sectionTitleMoreOpensTheSectionsList() throws Exception {
		ActivityMain main = openMain(true);
		((LinearLayout) main.findViewById(R.id.tab_layout)).getChildAt(0).performClick();
		final Fragment picked = page(main, 0).getChildFragmentManager().findFragmentByTag(FragmentRecommendV3.CLASS_NAME);
		final RecyclerView feed = list(picked);
		// The reader scrolls down through the feed until a section with a title and "more".
		assertTrue("no section title", runUntil(() -> {
			// Each round scrolls to the last loaded item so further sections get bound; findById
			// only sees the visible "more" views.
			feed.scrollToPosition(Math.max(0, count(feed) - 1));
			return findById(feed, R.id.more) != null;
		}, 10000));
		findById(feed, R.id.more).performClick();
		// getNextStartedActivity returns the recorded intent and removes it, so each click is
		// checked against its own intent.
		Intent more = shadowOf(main).getNextStartedActivity();
		assertEquals("cn.elvetro.manga.md.activity.ActivityRecommendMore", more.getComponent().getClassName());

		// The section's own list, paged from the server.
		FragmentActivity sectionList = (FragmentActivity)
				Robolectric.buildActivity(ActivityRecommendMore.class, more).setup().get();
		final Fragment section = sectionList.getSupportFragmentManager().findFragmentById(R.id.container);
		assertTrue(section instanceof FragmentRecommendMore);
		assertTrue("section list stayed empty", runUntil(() -> section.getView() != null
				&& count(list(section)) > 0, 10000));
	}

	@Test
	public void categoryGridOpensTheScreenOfEachFunction() throws Exception {
		ActivityMain main = openMain(true);
		((LinearLayout) main.findViewById(R.id.tab_layout)).getChildAt(2).performClick();
		final RecyclerView grid = list(page(main, 2));
		assertTrue("no categories", runUntil(() -> findById(grid, R.id.category_layout) != null, 10000));

		findById(grid, R.id.category_layout).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals("cn.elvetro.manga.ui.ActivityCategory", opened.getComponent().getClassName());
		// The category screen is told which function to show through the "func" extra.
		assertTrue(opened.hasExtra("func"));

		// The category's own screen lists its manga, sorted, from the server.
		FragmentActivity category = (FragmentActivity)
				Robolectric.buildActivity(ActivityCategory.class, opened).setup().get();
		final Fragment detail = category.getSupportFragmentManager().findFragmentById(R.id.container);
		assertTrue(detail instanceof FragmentCategoryDetail);
		assertTrue("category list stayed empty", runUntil(() -> detail.getView() != null
				&& findById(list(detail), R.id.item_layout) != null, 10000));

		// Each function the grid handles has its group, which starts the function's own screen.
		java.util.Set<String> screens = new java.util.TreeSet<>();
		boolean ranked = false;
		// Scrolling to each position and idling binds its holder before the click. The TreeSet
		// sorts the started classes and drops repeats, so the string names each distinct screen
		// once.
		for (int i = 0; i < count(grid); i++) {
			grid.scrollToPosition(i);
			shadowOf(Looper.getMainLooper()).idle();
			grid.findViewHolderForAdapterPosition(i).itemView.performClick();
			Intent screen = shadowOf(main).getNextStartedActivity();
			screens.add(screen.getComponent().getClassName());
			// Set if any group's intent asked for a numbered list.
			ranked |= screen.getBooleanExtra("needRankIndex", false);
		}
		assertEquals("[cn.elvetro.manga.md.activity.ActivityArticleCenter, cn.elvetro.manga.md.activity.ActivityGameCenter, "
				+ "cn.elvetro.manga.md.activity.ActivityMonthlyTicketRank, cn.elvetro.manga.md.activity.ActivityTopicDetail, "
				+ "cn.elvetro.manga.ui.ActivityCategory, cn.elvetro.manga.ui.ActivityGoodsList, cn.elvetro.manga.ui.ActivityHotAppList]", screens.toString());
		// The numbered ranking (gid 45) has its list number the manga.
		assertTrue(ranked);
	}

	@Test
	public void favoritesPageListsLocalItemsAndDeletesOne() throws Exception {
		MangaHistoryTable db = new MangaHistoryTable();
		// The favourite is written straight into the history table and the table released before
		// the main screen opens, so the page finds it on its first load.
		assertTrue(db.init(app));
		db.insertHistory(1001, "本地收藏", 65537, "第1话", 0, "", 65538, "2026-12-01", 0, 0);
		db.markCollected(1001);
		db.release();

		ActivityMain main = openMain(true);
		((LinearLayout) main.findViewById(R.id.tab_layout)).getChildAt(3).performClick();
		final Fragment favorites = page(main, 3);
		final RecyclerView shelf = list(favorites);
		// Listed twice: under the recent reads and under the favourites (view type 4).
		assertTrue("favourite not listed", runUntil(() -> positionOfType(shelf, 4) >= 0, 10000));
		assertFalse(((FragmentFavorite) favorites).isAdapterEmpty());

		// The long-press menu offers chapter, comments, downloads, bookmarks and delete; without
		// downloaded files delete removes the favourite at once.
		View item = shelf.findViewHolderForAdapterPosition(positionOfType(shelf, 4)).itemView.findViewById(R.id.layout);
		assertTrue(item.performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(menu);
		// Five menu entries; position 4, the last, is delete.
		assertEquals(5, menu.getListView().getAdapter().getCount());
		shadowOf(menu.getListView()).performItemClick(4);
		assertTrue(runUntil(() -> ((FragmentFavorite) favorites).isAdapterEmpty(), 5000));

		// The table is opened again to check the row is no longer collected after the delete.
		assertTrue(db.init(app));
		assertFalse(db.isCollected(1001));
		db.release();
	}

	/** The server's editor account logged in on this device; returns its session token. */
	private String logInAsEditor() {
		// The token comes from a real login against the server. The session user is then filled in
		// and saved so the app treats this device as logged in with that account.
		String token = new ApiClient().loginBuka("editor", "editor-pass").token;
		SessionUser user = UserSession.getInstance().getUserInfo();
		user.setLoginType(1);
		user.setUserId(1);
		user.setUserKey(token);
		user.setPassword("editor-pass");
		user.setUserName("editor");
		assertTrue(UserSession.getInstance().saveUser(app));
		return token;
	}

	private static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// The "\A" delimiter makes next() return the whole body as one token; an empty body
			// makes next() throw.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	@Test
	public void favoritesPageShowsTheAccountsSyncedFavorites() throws Exception {
		String token = logInAsEditor();

		ActivityMain main = openMain(true);
		((LinearLayout) main.findViewById(R.id.tab_layout)).getChildAt(3).performClick();
		final Fragment favorites = page(main, 3);
		final RecyclerView shelf = list(favorites);
		// Waits until membership is known, the read sync has stopped and the shelf holds exactly
		// one row.
		assertTrue(runUntil(() -> UserSession.getInstance().isMember() && !ReadSyncManager.getInstance().isRunning() && count(shelf) == 1, 10000));
		// With the page open, another device adds a favourite; a pull to refresh brings it.
		new ApiClient().getFavoriteList(token, new JSONArray("[{\"mid\":1002,\"cid\":0,\"pic\":0,\"oper\":1}]"), false);
		// SwipeRefreshLayout keeps its listener in the private field mListener; calling onRefresh
		// on it acts as a pull gesture. A renamed field would make getDeclaredField throw.
		Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
		pull.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) pull.get(favorites.getView().findViewById(R.id.swipe_refresh_layout))).onRefresh();
		assertTrue("synced favourite not listed", runUntil(() -> positionOfType(shelf, 4) >= 0, 10000));
		MangaHistoryTable db = new MangaHistoryTable();
		assertTrue(db.init(app));
		assertTrue(db.isCollected(1002));
		db.release();
	}

	@Test
	public void drawerShowsSignInLinksAndNightMode() throws Exception {
		// Two unread replies: the drawer's message badge and the dot on the top avatar show them.
		UnreadCount.getInstance().setReplyCount(app, 2);
		ActivityMain main = openMain(true);
		View drawer = main.getSupportFragmentManager().findFragmentById(R.id.fragment_main_drawer).getView();
		TextView badge = (TextView) drawer.findViewById(R.id.message_tips);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", badge.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.top_message_tips).getVisibility());

		// Logged out: the button invites to register, and the account links lead to login.
		assertEquals(app.getString(R.string.register_now), ((TextView) drawer.findViewById(R.id.registerOrSignIn)).getText().toString());
		drawer.findViewById(R.id.my_order).performClick();
		assertEquals("cn.elvetro.manga.md.activity.ActivityUserLogin",
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		drawer.findViewById(R.id.manga_history).performClick();
		assertEquals("cn.elvetro.manga.md.activity.ActivityMangaHistory",
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Every other entry opens its screen (or the login screen first).
		int[] links = {R.id.user_layout, R.id.user_center, R.id.my_message_layout, R.id.my_ticket_layout,
				R.id.local_manga, R.id.download_history, R.id.upgrade_vip, R.id.monthly_ticket_layout,
				R.id.registerOrSignIn, R.id.setting};
		// Each link must start some activity; a failure names the link's resource entry.
		for (int link : links) {
			drawer.findViewById(link).performClick();
			assertNotNull(app.getResources().getResourceEntryName(link), shadowOf(main).getNextStartedActivity());
		}

		boolean night = NightModeManager.getInstance().isEnabled();
		drawer.findViewById(R.id.dark_mode_layout).performClick();
		// A single tap flips night mode, whichever state it started in.
		assertEquals(!night, NightModeManager.getInstance().isEnabled());

		// Logged in, 签到 opens the replacement's sign-in page, which has the app sign the user in
		// to it (buka://web_oauth) and records the day's sign-in, as the next login reads it.
		String token = logInAsEditor();
		drawer.findViewById(R.id.registerOrSignIn).performClick();
		Intent signIn = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityWebDialog.class.getName(), signIn.getComponent().getClassName());
		FragmentActivity dialog = Robolectric.buildActivity(ActivityWebDialog.class, signIn).setup().get();
		WebView web = ((FragmentBaseWeb) dialog.getSupportFragmentManager().findFragmentByTag(FragmentBaseWeb.TAG)).getWebView();
		String page = shadowOf(web).getLastLoadedUrl();
		// The sign-in page must be served by this test's server.
		assertTrue(page, page.startsWith("http://" + server.host() + "/"));
		page = fetch(page);
		String oauth = page.substring(page.indexOf("buka://"), page.indexOf('"', page.indexOf("buka://")));
		// Hands the URL to the WebView's client as if the page had navigated to it.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, oauth);
		// The wait ends once the WebView has loaded a URL other than the one the intent opened.
		assertTrue(runUntil(() -> !shadowOf(web).getLastLoadedUrl().equals(signIn.getStringExtra("url")), 10000));
		fetch(shadowOf(web).getLastLoadedUrl());
		long last = new ApiClient().loginWithPlatform(1, token, "", "", 0, "", "", 0, 0, "", "").lastSignin;
		// compareDays returns 0 when both times fall on the same day.
		assertEquals(0, TimeUtils.compareDays(System.currentTimeMillis(), last));
	}

	@Test
	public void firstRunGuideSavesChoiceAndCloses() {
		ActivityMain main = openMain(false);
		Fragment guide = main.getSupportFragmentManager().findFragmentByTag(FragmentUserGuide.TAG);
		assertNotNull(guide);
		guide.getView().findViewById(R.id.guide_female).performClick();
		guide.getView().findViewById(R.id.guide_age_2).performClick();
		guide.getView().findViewById(R.id.guide_finish).performClick();
		// Idling lets the guide's removal commit before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(main.getSupportFragmentManager().findFragmentByTag(FragmentUserGuide.TAG));
		// With female and the second age button chosen, the saved preferences read 2 and "16".
		assertEquals(2, SettingsPrefs.getInstance().getUserGuideGender(app));
		assertEquals("16", SettingsPrefs.getInstance().getUserGuideAge(app));
		assertTrue(SettingsPrefs.getInstance().hasShownNewUserGuide(app));
		// Shown once: the next start goes straight to the pages.
		ActivityMain again = Robolectric.buildActivity(ActivityMain.class, new Intent(app, ActivityMain.class)).setup().get();
		assertNull(again.getSupportFragmentManager().findFragmentByTag(FragmentUserGuide.TAG));
	}

	@Test
	public void backClosesTheGuideBeforeAskingToExit() {
		ActivityMain main = openMain(false);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag(FragmentUserGuide.TAG));
		// While the guide is open, back removes it without the exit toast and without finishing.
		main.onBackPressed();
		assertNull(main.getSupportFragmentManager().findFragmentByTag(FragmentUserGuide.TAG));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}

	@Test
	public void emptyFavoritesShowTheEmptyRow() throws Exception {
		ActivityMain main = openMain(true);
		((LinearLayout) main.findViewById(R.id.tab_layout)).getChildAt(3).performClick();
		final Fragment favorites = page(main, 3);
		// An empty shelf still has one row, the empty row, with no cover in it.
		assertTrue(runUntil(() -> count(list(favorites)) == 1, 5000));
		assertTrue(((FragmentFavorite) favorites).isAdapterEmpty());
		assertNull(findById(list(favorites), R.id.cover));
	}

	@Test
	public void exitNeedsASecondBackPress() {
		ActivityMain main = openMain(true);
		// The first back only shows the exit toast; the second finishes the activity.
		main.onBackPressed();
		assertEquals(app.getString(R.string.exitWithDoubleClick), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** The schedule page hosted as the main screen hosts a page: its tab bar made, then the page shown. */
	private static FragmentSchedule openSchedule() {
		// The sticky result is removed so scheduleLoaded only turns true after this fragment's own
		// load.
		EventBus.getDefault().removeStickyEvent(ScheduleResultEvent.class);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ViewGroup content = (ViewGroup) host.findViewById(android.R.id.content);
		FragmentSchedule schedule = new FragmentSchedule();
		// The view comes from createView and is placed in the content first; the fragment is then
		// added, and setUserVisibleHint marks it as the shown page.
		content.addView(schedule.createView(host.getLayoutInflater(), content));
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, schedule).commitNow();
		schedule.setUserVisibleHint(true);
		return schedule;
	}

	private static boolean scheduleLoaded() {
		ScheduleResultEvent loaded = EventBus.getDefault().getStickyEvent(ScheduleResultEvent.class);
		return loaded != null && loaded.groups != null;
	}

	/** Page 0 is yesterday; Tuesday (day 2) is when 樱花街的信 is updated in the server's data. */
	private static int tuesdayPage() {
		Calendar yesterday = Calendar.getInstance(TimeZone.getDefault());
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// Page 0 is yesterday, so Tuesday is the day difference modulo 7. Example: yesterday
		// Sunday (1) gives (3 - 1 + 7) % 7 = 2. The default zone is read when this runs, so it
		// uses the zone set at that point.
		return (Calendar.TUESDAY - yesterday.get(Calendar.DAY_OF_WEEK) + 7) % 7;
	}

	/** Turns the schedule to the page and returns the titles it lists. */
	private static String shownOnPage(FragmentSchedule schedule, int position) {
		((ViewPager) schedule.getView().findViewById(R.id.view_pager)).setCurrentItem(position, false);
		shadowOf(Looper.getMainLooper()).idle();
		// FragmentPagerAdapter tags its pages "android:switcher:" plus the pager id and position.
		RecyclerView list = list(schedule.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position));
		// A fixed 1080 x 1920 measure and layout binds the holders; an item outside that area
		// would have no holder and fail the loop below.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < count(list); i++) {
			titles.append(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name)).getText());
		}
		return titles.toString();
	}

	@Test
	public void schedulePagesMoveOnWithTheirDaysAtMidnight() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		try {
			// In Etc names the sign is inverted: GMT+12 is twelve hours behind UTC and GMT-14 is
			// fourteen hours ahead.
			TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
			FragmentSchedule schedule = openSchedule();
			assertTrue(runUntil(MainScreenTest::scheduleLoaded, 10000));
			// A zone 26 hours ahead: the date has moved on, and the midnight refresh runs.
			TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
			// Advancing 25 hours of simulated time lets any timer set for the next midnight fire.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(25));
			assertEquals("樱花街的信", shownOnPage(schedule, tuesdayPage()));
		} finally {
			// The default zone is restored even on failure so later tests see the usual zone.
			TimeZone.setDefault(zone);
		}
	}
}
