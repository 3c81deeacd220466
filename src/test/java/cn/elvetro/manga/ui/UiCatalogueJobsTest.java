package cn.elvetro.manga.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import cn.elvetro.common.display.ImageSampler;
import cn.elvetro.manga.md.activity.ActivityMangaDetail;
import cn.elvetro.manga.md.activity.ActivityUserSetting;
import cn.elvetro.manga.md.widget.PayForChapterView;
import cn.elvetro.manga.logic.ActivityLauncher;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.UserSession;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Web pages, settings, about, a category, an app's detail, the app lists and an app's download,
 * the goods centre and the reader in scroll mode, each opened with the intent the app builds,
 * against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class UiCatalogueJobsTest {
	private LocalServer server;
	private Application app;
	/** The screen the jobs are opened from. */
	private Activity host;

	@Before
	public void startServer() throws Exception {
		server = LocalServer.startForApp();
		app = RuntimeEnvironment.getApplication();
		AppLauncher.grantStorage();
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static String texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		AppLauncher.collectTexts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private Intent started() {
		Intent next = shadowOf(host).getNextStartedActivity();
		assertNotNull("nothing started", next);
		return next;
	}

	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void webPageHasTheBridgeAndOpensBukaLinks() throws Exception {
		ActivityLauncher.openWebPage(host, server.host() + "/contribute.php", "投稿");
		Activity screen = AppLauncher.open(started(), 1000);
		WebView web = findWebView(screen.getWindow().getDecorView());
		assertNotNull(web);
		assertEquals(server.host() + "/contribute.php", shadowOf(web).getLastLoadedUrl());
		assertNotNull(shadowOf(web).getJavascriptInterface("app"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "buka://detail/manga/1002"));
		assertNotNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void onlyTheAppsOwnPagesReachTheBridge() throws Exception {
		String own = "http://" + server.host() + "/contribute.php";
		ActivityLauncher.openWebPage(host, own, "投稿");
		Activity screen = AppLauncher.open(started(), 1000);
		WebView web = findWebView(screen.getWindow().getDecorView());
		WebViewClient client = shadowOf(web).getWebViewClient();
		Object bridge = shadowOf(web).getJavascriptInterface("app");
		Method signedIn = bridge.getClass().getMethod("onSignedIn", long.class);
		signedIn.setAccessible(true);
		// The app's own page records the day's sign-in through the bridge...
		client.onPageStarted(web, own, null);
		signedIn.invoke(bridge, 1000L);
		assertEquals(1000L, UserSession.getInstance().getUserInfo().getLastSignInTime());
		// ...a page elsewhere that the user follows a link to does not reach it.
		String outside = "http://other.example/page.html";
		assertFalse(client.shouldOverrideUrlLoading(web, outside));
		client.onPageStarted(web, outside, null);
		signedIn.invoke(bridge, 2000L);
		assertEquals(1000L, UserSession.getInstance().getUserInfo().getLastSignInTime());
	}

	@Test
	public void settingsListTheirChoicesAndOfferToClearTheCache() throws Exception {
		// From the drawer's settings, logged out: the app's settings row.
		Activity userSetting = AppLauncher.open(new Intent(app, ActivityUserSetting.class), 200);
		assertEquals(View.GONE, userSetting.findViewById(R.id.account_layout).getVisibility());
		userSetting.findViewById(R.id.app_setting).performClick();
		Intent settings = shadowOf(userSetting).getNextStartedActivity();
		assertEquals(ActivitySetting.class.getName(), settings.getComponent().getClassName());
		PreferenceActivity screen = (PreferenceActivity) AppLauncher.open(settings, 500);
		for (String key : new String[] { "downloadpath", "readModeSetting", "startPage", "autoPicQuality",
				"useNightMode", "clearCache" }) {
			assertNotNull(key, screen.getPreferenceScreen().findPreference(key));
		}
		Preference clear = screen.getPreferenceScreen().findPreference("clearCache");
		clear.getOnPreferenceClickListener().onPreferenceClick(clear);
		AppLauncher.idle(500);
		assertNotNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void aboutShowsTheAppText() throws Exception {
		Activity screen = AppLauncher.open(new Intent(app, ActivityBukaInfo2.class), 500);
		assertTrue(((TextView) screen.findViewById(R.id.tv_about)).getText().length() > 0);
	}

	@Test
	public void appDetailShowsTheApp() throws Exception {
		ActivityApp.open(host, 11, false, 0, "");
		Activity screen = AppLauncher.open(started(), 3000);
		assertTrue(texts(screen), texts(screen).contains("方块消除"));
	}

	@Test
	public void hotAppListShowsTheGames() throws Exception {
		ActivityLauncher.openCategory(host, 103, "", "热门游戏", 0);
		Activity screen = AppLauncher.open(started(), 3000);
		assertTrue(texts(screen), texts(screen).contains("方块消除"));
	}

	@Test
	public void appCategoryListsItsApps() throws Exception {
		ActivityLauncher.openAppCategory(host, 2);
		Activity screen = AppLauncher.open(started(), 3000);
		assertTrue(texts(screen), texts(screen).contains("单词卡片"));
	}

	/** The download button of a listed app fetches its package from the server, and the row follows it. */
	@Test
	public void listedAppIsDownloaded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ServiceController<ServiceMain> service = Robolectric.buildService(ServiceMain.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceMain.class),
				service.get().onBind(new Intent(app, ServiceMain.class)));
		ActivityLauncher.openCategory(host, 103, "", "热门游戏", 0);
		Activity screen = AppLauncher.open(started(), 3000);
		Button download = (Button) screen.findViewById(R.id.bt_game_download);
		assertEquals(screen.getString(R.string.appInstall), download.getText().toString());
		download.performClick();
		assertEquals(screen.getString(R.string.appStop), download.getText().toString());
		File apps = new File(AppPaths.getAppsDir());
		for (int i = 0; i < 500 && !screen.getString(R.string.appInstall).contentEquals(download.getText()); i++) {
			AppLauncher.idle(20);
		}
		assertEquals(screen.getString(R.string.appInstall), download.getText().toString());
		assertEquals(1, apps.listFiles((dir, name) -> name.endsWith(".apk")).length);
		service.get().onDestroy();
	}

	/** The goods centre (func 104) shows its two tabs, and a tab turns the pager to its page. */
	@Test
	public void goodsListTabsTurnThePages() throws Exception {
		ActivityLauncher.openCategory(host, 104, "", "周边", 0);
		Activity screen = AppLauncher.open(started(), 2000);
		List<String> shown = new ArrayList<String>();
		AppLauncher.collectTexts(screen.findViewById(R.id.tab_container), shown);
		assertEquals(Arrays.asList(screen.getString(R.string.comicShow), screen.getString(R.string.physicalGoods)), shown);
		((ViewGroup) screen.findViewById(R.id.tab_container)).getChildAt(1).performClick();
		AppLauncher.idle(500);
		assertEquals(1, ((android.support.v4.view.ViewPager) screen.findViewById(R.id.viewPager)).getCurrentItem());
	}

	/**
	 * A manga's chapter read from its detail and switched to scroll mode in the read
	 * settings: the new strip, laid out before the chapter comes, shows it and pages through it.
	 * The chapter's index is at hand as a download leaves it (the client's path for a fetched index
	 * is a hidden string); its pictures come from the server over wifi.
	 */
	@Test
	public void readerInScrollModePagesThroughTheChapter() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppLauncher.onWifi();
		Activity detail = AppLauncher.open(ActivityMangaDetail.newIntent(app, 1001, 0, ""), 3000);
		detail.findViewById(R.id.read).performClick();
		Intent read = shadowOf(detail).getNextStartedActivity();
		MangaHistoryTable history = new MangaHistoryTable();
		assertTrue(history.init(app));
		int cid = history.queryByMid(1001).latestChapterId;
		history.release();
		AppLauncher.saveIndex(server, cid, AppPaths.getDownloadPicDir(1001, cid));
		Activity reader = AppLauncher.openReader(read, 1000);
		AppLauncher.menuShowsAndHidesOnTaps(reader, 500, 204);

		reader.findViewById(R.id.menuBtn).performClick();
		reader.getWindow().getDecorView().findViewWithTag(204).performClick();
		AppLauncher.idle(500);
		ShadowActivity.IntentForResult asked = shadowOf(reader).getNextStartedActivityForResult();
		Activity settings = AppLauncher.open(asked.intent, 200);
		settings.findViewById(R.id.set_vert_mode_flow_page).performClick();
		// The chapter comes once the new strip is laid out, as when it takes a moment.
		List<Runnable> loading = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(loading::add);
		shadowOf(reader).receiveResult(asked.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		ShadowPausedAsyncTask.overrideExecutor(null);
		AppLauncher.idle(300);
		loading.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);

		ViewBukaReader view = (ViewBukaReader) reader.findViewById(R.id.viewBukaReader);
		PagerReaderView strip = (PagerReaderView) view.getCurrentReaderView();
		for (int i = 0; i < 3; i++) {
			AppLauncher.idle(500);
			view.pagePrevious();
		}
		List<Integer> tops = new ArrayList<Integer>();
		for (int i = 0; i < 3; i++) {
			AppLauncher.idle(500);
			tops.add(strip.getCurrentPicNo());
			view.pageNext();
		}
		// The strip's top page; the fourth ends the strip at the bottom.
		assertEquals(Arrays.asList(1, 2, 3), tops);
	}

	/**
	 * 星河剑客's chapter cid read in the phone's default scroll mode (9), 第3话 paid and not bought.
	 * The chapter's index is at hand as a download leaves it, 第3话's where the client keeps a fetched one.
	 */
	private ViewBukaReader readInDefaultScrollMode(int cid, String title) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppLauncher.onWifi();
		MangaHistoryTable.saveHistory(app, 1001, cid, "星河剑客", title, "", cid, "2026-12-10", 0);
		Activity detail = AppLauncher.open(ActivityMangaDetail.newIntent(app, 1001, 0, ""), 3000);
		detail.findViewById(R.id.read).performClick();
		AppLauncher.saveIndex(server, cid, AppPaths.getDownloadPicDir(1001, cid));
		AppLauncher.saveIndex(server, 65539, AppPaths.getCacheDirByIds(1001, 65539, ImageSampler.getScaleBits(app, 0)));
		Activity reader = AppLauncher.openReader(shadowOf(detail).getNextStartedActivity(), 1000);
		return (ViewBukaReader) reader.findViewById(R.id.viewBukaReader);
	}

	/**
	 * 第2话, with 第3话 after it: paging brings each page of 第2话 to the top, and after its last comes
	 * the pay view for 第3话.
	 */
	@Test
	public void readerInDefaultScrollModeEndsOnThePayViewOfThePaidChapter() throws Exception {
		ViewBukaReader view = readInDefaultScrollMode(65538, "第2话 山门");
		PagerReaderView strip = (PagerReaderView) view.getCurrentReaderView();
		List<Integer> tops = new ArrayList<Integer>();
		for (int i = 0; i < 3; i++) {
			AppLauncher.idle(500);
			tops.add(strip.getCurrentPicNo());
			view.pageNext();
		}
		AppLauncher.idle(500);
		assertEquals(Arrays.asList(1, 2, 3), tops);
		View end = strip.getChildAt(strip.getChildCount() - 1);
		assertTrue(end instanceof PayForChapterView && end.isShown());
	}

	/**
	 * 第4话, with 第3话 before it: it opens on its first page, and paging back past it shows the pay
	 * view for 第3话 at the top.
	 */
	@Test
	public void readerInDefaultScrollModeBeginsAfterThePayViewOfThePaidChapter() throws Exception {
		ViewBukaReader view = readInDefaultScrollMode(65540, "第4话 破阵");
		PagerReaderView strip = (PagerReaderView) view.getCurrentReaderView();
		AppLauncher.idle(500);
		assertEquals(1, strip.getCurrentPicNo());
		view.pageNext();
		for (int i = 0; i < 3; i++) {
			AppLauncher.idle(500);
			view.pagePrevious();
		}
		AppLauncher.idle(500);
		View top = strip.getChildAt(strip.getChildCount() - 1);
		assertTrue(top instanceof PayForChapterView && top.isShown() && top.getTop() <= 0 && top.getBottom() > 0
				&& AppLauncher.texts(top).toString().contains("第3话"));
	}
}
