/*
 * Robolectric tests that drive the tablet interface, one job per test, against a local server
 * replacement. Each test starts a fresh server and launches the app as a tablet, acts on the main
 * screen or opens a screen by intent, then uses AppLauncher.openNext to pick up the screen that
 * was started. Results are checked against the texts or views that screen shows, and the server is
 * stopped after each test.
 */
package cn.elvetro.manga.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import cn.elvetro.manga.logic.ActivityLauncher;
import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.ui.hd.HDActivityLogin;
import cn.elvetro.manga.ui.hd.HDActivityMain;
import cn.elvetro.manga.ui.hd.HDActivityMangaCategoryGrid;
import cn.elvetro.manga.ui.hd.HDActivityMangaDetail;
import cn.elvetro.manga.ui.hd.HDActivitySearchResult;
import cn.elvetro.manga.ui.hd.HDActivitySetting;
import cn.elvetro.common.widget.ViewBukaViewPager;
import cn.elvetro.common.widget.ViewSwitchPagerTabbar;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.util.AccountValidator;
import android.widget.EditText;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.List;

/** The tablet interface's jobs, each from the launcher with vertype 1, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class TabletJobsTest {
	/**
	 * A new server per test, started in startAsTablet and stopped in stopServer, so no server
	 * outlives its test.
	 */
	private LocalServer server;
	/**
	 * The tablet main screen every test starts from; openNext looks from it for the screen it
	 * launched.
	 */
	private Activity main;

	@Before
	public void startAsTablet() throws Exception {
		server = LocalServer.startForApp();
		main = AppLauncher.startTablet();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void searchFromMainScreenListsMatchingManga() throws Exception {
		((HDActivityMain) main).onSearch("猫咪");
		Activity result = AppLauncher.openNext(main, HDActivitySearchResult.class);
		assertTrue(AppLauncher.texts(result).toString(), AppLauncher.texts(result).contains("猫咪侦探社"));
	}

	@Test
	public void categoryGridListsItsManga() throws Exception {
		// The category grid's manga list has to contain the expected title for the category passed
		// here.
		ActivityLauncher.openCategory(main, 3, "3", "搞笑", 1);
		Activity grid = AppLauncher.openNext(main, HDActivityMangaCategoryGrid.class);
		assertTrue(AppLauncher.texts(grid).toString(), AppLauncher.texts(grid).contains("猫咪侦探社"));
	}

	/** The recommend page's first group (编辑推荐) opens its own manga under "更多". */
	@Test
	public void recommendGroupsMoreOpensItsSection() throws Exception {
		// findViewById returns the first match in view order, so this is the "更多" button of the
		// recommend page's first group.
		main.findViewById(R.id.layout_container).findViewById(R.id.group_more).performClick();
		Activity grid = AppLauncher.openNext(main, HDActivityMangaCategoryGrid.class);
		List<String> shown = AppLauncher.texts(grid);
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("星河剑客", "猫咪侦探社", "打工勇者")));
		// A manga outside that group must be missing, which shows the grid holds the group's own
		// section and not every manga.
		assertTrue(shown.toString(), !shown.contains("雾港疑案"));
	}

	@Test
	public void mangaDetailShowsItsChapters() throws Exception {
		Intent intent = new Intent(main, HDActivityMangaDetail.class);
		intent.putExtra("mid", 1003);
		intent.putExtra("mname", "猫咪侦探社");
		main.startActivity(intent);
		Activity detail = AppLauncher.openNext(main, HDActivityMangaDetail.class);
		List<String> shown = AppLauncher.texts(detail);
		assertTrue(shown.toString(), shown.contains("猫咪侦探社"));
		// Compared against the joined string because a chapter label can sit inside a longer text,
		// while List.contains needs an exact element.
		assertTrue(shown.toString(), shown.toString().contains("第1话"));
	}

	/** The "my" page: its four tabs (favourites, downloads, history, local folders), then its settings button. */
	@Test
	public void myMangaTabsAndSettings() throws Exception {
		((ViewBukaViewPager) main.findViewById(R.id.buka_viewPager)).setCurrentPage(3, false);
		// Lets the "my" page build before its tabbar is looked up.
		AppLauncher.idle(500);
		ViewSwitchPagerTabbar tabs = (ViewSwitchPagerTabbar) main.findViewById(R.id.tabbar);
		tabs.selectTab(2);
		AppLauncher.idle(1000);
		// No chapter is read in this test, so the history tab shows its empty-state text.
		assertTrue(AppLauncher.texts(main).toString(), AppLauncher.texts(main).contains("还没有阅读记录"));
		tabs.selectTab(3);
		AppLauncher.idle(1000);
		assertTrue(main.findViewById(R.id.localMangaGird).getVisibility() == android.view.View.VISIBLE);
		tabs.selectTab(1);
		AppLauncher.idle(1000);
		assertTrue(main.findViewById(R.id.downloadGrid).getVisibility() == android.view.View.VISIBLE);
		main.findViewById(R.id.settingLayout).performClick();
		AppLauncher.openNext(main, HDActivitySetting.class);
	}

	@Test
	public void loginWithAccountOfTheServer() throws Exception {
		String user = "reader@example.com";
		// The account exists on the server, registered as the register screen does (hashed password).
		assertEquals(0, new ApiClient().registerUser(1, user, AccountValidator.hashCredential(user, "secret1"), "").code);
		main.startActivity(new Intent(main, HDActivityLogin.class));
		Activity login = AppLauncher.openNext(main, HDActivityLogin.class);
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText("secret1");
		login.findViewById(R.id.loginBtn).performClick();
		// Waits longer than the other steps to cover the login round trip to the server before the
		// session is checked.
		AppLauncher.idle(3000);
		assertTrue(UserSession.getInstance().isLoggedIn());
	}
}
