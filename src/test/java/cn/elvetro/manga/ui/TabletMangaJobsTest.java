/*
 * Drives the tablet screens of the app end to end under Robolectric. Each test begins on the
 * tablet main activity that startAsTablet builds. By then the local server is running, external
 * storage is mounted with free space registered, and binds to ServiceMain are answered by the
 * binder of a created ServiceMain. Tests reach further screens through the app's launcher calls or
 * clicks, then take the next started intent from the shadow and open it through AppLauncher. The
 * private helpers find list rows by their shown texts, click them, poll a condition while the app
 * idles, and read favourites from the history table.
 */
package cn.elvetro.manga.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import cn.elvetro.common.widget.ViewBukaViewPager;
import cn.elvetro.common.widget.ViewSwitchPagerTabbar;
import cn.elvetro.manga.logic.ActivityLauncher;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.DownloadInfoDao;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.ui.hd.FragmentAboutPreference;
import cn.elvetro.manga.ui.hd.FragmentGeneralPreference;
import cn.elvetro.manga.ui.hd.HDActivityAboutBuka;
import cn.elvetro.manga.ui.hd.HDActivityDownloadManager;
import cn.elvetro.manga.ui.hd.HDActivityFeedback;
import cn.elvetro.manga.ui.hd.HDActivityFeedbackConversation;
import cn.elvetro.manga.ui.hd.HDActivityLogin;
import cn.elvetro.manga.ui.hd.HDActivityMain;
import cn.elvetro.manga.ui.hd.HDActivityMangaCategoryGrid;
import cn.elvetro.manga.ui.hd.HDActivityMangaDetail;
import cn.elvetro.manga.ui.hd.HDActivityNetConnectTest;
import cn.elvetro.manga.ui.hd.HDActivitySelectDirectory;
import cn.elvetro.manga.ui.hd.HDActivitySelectRead;
import cn.elvetro.manga.ui.hd.HDActivitySetting;
import cn.elvetro.manga.ui.hd.HDActivityWebView;
import cn.elvetro.manga.util.AccountValidator;
import cn.elvetro.manga.util.FileUtils;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The tablet interface's manga jobs (detail, the reader's quality, my manga, grids, downloads, local
 * reading, settings, feedback, network test), each from the launcher with vertype 1, against the server replacement,
 * with the app's binds of ServiceMain answered by a running ServiceMain.
 */
@RunWith(RobolectricTestRunner.class)
public class TabletMangaJobsTest {
	/**
	 * Started fresh for each test and stopped in stop; tests build expected URLs from its host().
	 */
	private LocalServer server;
	/**
	 * Only created through the controller, never started; its binder is what bindService returns
	 * for ServiceMain, and only onDestroy is called on it at the end.
	 */
	private ServiceController<ServiceMain> service;
	/**
	 * The tablet main activity every test starts from; openMyTab and the launcher calls use it as
	 * the parent screen.
	 */
	private HDActivityMain main;

	@Before
	public void startAsTablet() throws Exception {
		// The server comes first, so it is already running when the main screen is built at the
		// end of this method.
		server = LocalServer.startForApp();
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 1000000 blocks for the storage directory, 500000 of them free and available,
		// so free-space checks on the mounted storage have figures to read.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		AppLauncher.onWifi();
		// create() only: onCreate runs, but no start command is delivered.
		service = Robolectric.buildService(ServiceMain.class).create();
		// Every bindService for the ServiceMain component now gets this binder, so activities talk
		// to the same service instance the test holds.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceMain.class),
				service.get().onBind(new Intent(app, ServiceMain.class)));
		// The main screen is made last, once the bind answer is in place, so any bind it makes is
		// answered.
		main = AppLauncher.startTablet();
	}

	@After
	public void stop() {
		// Not service.destroy(): idling the looper at a fixed time spins forever on a gallery fling.
		service.get().onDestroy();
		// Stops the server started in startAsTablet, so the next test starts its own.
		server.stop();
	}

	/** Where the first text starting with this one stands. */
	private static int indexOf(List<String> shown, String start) {
		// Linear scan in list order; with shown ["a", "bc"] and start "b" the result is 1. Tests
		// compare such positions to check the order of titles on screen.
		for (int i = 0; i < shown.size(); i++) {
			if (shown.get(i).startsWith(start)) {
				return i;
			}
		}
		// Absence fails the test instead of returning -1, so a call whose result is ignored still
		// asserts that the text is shown, as mangaDetailActions and categoryGridSortTabs use it.
		throw new AssertionError(start + " not in " + shown);
	}

	/**
	 * Polls done up to 1000 times, idling the app with AppLauncher.idle(20) between polls, and
	 * stops early once done is true.
	 */
	private static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000 && !done.call(); i++) {
			AppLauncher.idle(20);
		}
		// done is called once more so that the final outcome decides, not the loop counter; a
		// condition that turns true on the last idle still passes.
		assertTrue("timed out", done.call());
	}

	/** Clicks the grid or list item that shows this text. */
	private static void clickItem(AbsListView list, String text) {
		// Only the children currently laid out are searched, so a row scrolled out of view is not
		// found.
		for (int i = 0; i < list.getChildCount(); i++) {
			// A fresh list for each child keeps the texts of one row from matching another.
			List<String> shown = new ArrayList<String>();
			AppLauncher.collectTexts(list.getChildAt(i), shown);
			if (shown.contains(text)) {
				// The child index counts from the first visible row; with first visible position 4
				// and the match at child 2, the adapter position is 6.
				int position = list.getFirstVisiblePosition() + i;
				// Goes through the list's item click listener with the adapter position and id, as
				// a tap on the row would, rather than clicking the child view.
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				return;
			}
		}
		throw new AssertionError(text + " not in the list");
	}

	/** The grid or list, under root, that shows this text. */
	private static AbsListView findList(View root, String text) {
		// Depth first, parent before children: a list that shows the text is returned before any
		// list nested inside it.
		if (root instanceof AbsListView) {
			List<String> shown = new ArrayList<String>();
			AppLauncher.collectTexts(root, shown);
			// collectTexts covers the whole list, so a list matches when the text is anywhere
			// among its rows.
			if (shown.contains(text)) {
				return (AbsListView) root;
			}
		}
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				AbsListView found = findList(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		// null when no list under root shows the text; clickItem(Activity, String) turns that into
		// a failure listing the screen's texts.
		return null;
	}

	private static void clickItem(Activity activity, String text) {
		// Searches the activity's own window from its decor view, so dialogs, which have windows
		// of their own, are not reached.
		AbsListView list = findList(activity.getWindow().getDecorView(), text);
		assertNotNull(text + " not shown: " + AppLauncher.texts(activity), list);
		clickItem(list, text);
	}

	/**
	 * Turns the main pager to page 3 and then selects a tab; the idles let the page and then the
	 * tab content settle before callers look for views. In these tests tab 0 holds the user and
	 * settings rows and tab 3 the add-folder row.
	 */
	private void openMyTab(int tab) throws Exception {
		((ViewBukaViewPager) main.findViewById(R.id.buka_viewPager)).setCurrentPage(3, false);
		AppLauncher.idle(500);
		((ViewSwitchPagerTabbar) main.findViewById(R.id.tabbar)).selectTab(tab);
		AppLauncher.idle(1000);
	}

	/**
	 * Opens its own history table for each call and releases it in finally, so polling it through
	 * await leaves no table open, even when the query throws.
	 */
	private static MangaHistoryTable.HistoryItem collected(int mid) {
		MangaHistoryTable db = new MangaHistoryTable();
		// A failed init fails here rather than querying an unopened table.
		assertTrue(db.init(RuntimeEnvironment.getApplication()));
		try {
			return db.queryCollected(mid);
		} finally {
			db.release();
		}
	}

	/** Read, favourite, the contributions page and the author's works (downloads: the download manager's test). */
	@Test
	public void mangaDetailActions() throws Exception {
		ActivityLauncher.openMangaDetail(main, 1001, 0, null);
		final HDActivityMangaDetail detail = (HDActivityMangaDetail) AppLauncher.openNext(main, HDActivityMangaDetail.class);
		// It opens on the chapters tab, with that tab's buttons only.
		assertTrue(detail.findViewById(R.id.dlBtn).isShown());
		// The comment and contribution buttons belong to other pages of the detail, so neither is
		// shown yet.
		assertFalse(detail.findViewById(R.id.manga_post_comment).isShown() || detail.findViewById(R.id.manga_deliver_info).isShown());

		detail.findViewById(R.id.detailRead).performClick();
		Intent reader = shadowOf(detail).getNextStartedActivity();
		// The read button starts ActivityBukaReader directly, even on the tablet, with the manga's
		// mid as an extra.
		assertEquals(ActivityBukaReader.class.getName(), reader.getComponent().getClassName());
		assertEquals(1001, reader.getIntExtra("mid", 0));
		// Reading writes a history row at once: its latest chapter is 65537, the id the sync test
		// also treats as the first chapter, and it is checked before any reader opens.
		MangaHistoryTable db = new MangaHistoryTable();
		assertTrue(db.init(detail));
		assertEquals(65537, db.queryByMid(1001).latestChapterId);
		db.release();

		// The favourite is checked in the table straight away through collected, without idling.
		detail.findViewById(R.id.detailFav).performClick();
		assertNotNull(collected(1001));

		((ViewBukaViewPager) detail.findViewById(R.id.buka_viewPager)).setCurrentPage(2, false);
		// Page 2 of the detail's pager carries the contribution button; the idle lets the page
		// switch run before its visibility is read.
		AppLauncher.idle(1500);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.manga_deliver_info).getVisibility());
		detail.findViewById(R.id.manga_deliver_info).performClick();
		Intent web = shadowOf(detail).getNextStartedActivity();
		assertEquals(HDActivityWebView.class.getName(), web.getComponent().getClassName());
		// The URL must begin with the server's host, the contribution path and mid=1001, so
		// further query parameters may follow.
		assertTrue(web.getStringExtra("key_url"), web.getStringExtra("key_url").startsWith("http://" + server.host() + "/contribute.php?mid=1001"));

		// The author's works load into the detail itself; indexOf fails the test unless that title
		// is shown after the idle.
		detail.findViewById(R.id.author).performClick();
		AppLauncher.idle(2000);
		indexOf(AppLauncher.texts(detail), "雾港疑案");
	}

	/** A chapter opened from the detail reads in the tablet reader, whose menu offers the picture quality. */
	@Test
	public void readerKeepsTheChosenQuality() throws Exception {
		ActivityLauncher.openMangaDetail(main, 1001, 0, null);
		Activity detail = AppLauncher.openNext(main, HDActivityMangaDetail.class);
		detail.findViewById(R.id.detailRead).performClick();
		Intent read = shadowOf(detail).getNextStartedActivity();
		assertEquals(ActivityBukaReader.class.getName(), read.getComponent().getClassName());
		// The chapter's index as a download leaves it (the client's path for a fetched one is a hidden string).
		AppLauncher.saveIndex(server, 65537, AppPaths.getDownloadPicDir(1001, 65537));
		Activity reader = AppLauncher.openReader(read, 1000);
		AppLauncher.menuShowsAndHidesOnTaps(reader, 500, 200);
		reader.findViewById(R.id.menuBtn).performClick();
		// Tag 500 is the menu entry that opens the picture quality choice, as the dialog title
		// checked below bears out.
		reader.getWindow().getDecorView().findViewWithTag(500).performClick();
		AppLauncher.idle(500);
		Dialog choice = ShadowDialog.getLatestDialog();
		assertTrue(choice instanceof DialogRadioList && choice.isShowing());
		assertEquals(reader.getString(R.string.onlinePicQuality), ((android.widget.TextView) choice.findViewById(R.id.tv_dialog_title)).getText().toString());
		// Read before choosing, so the test picks whichever row is not the current setting and the
		// change shows whatever the starting value.
		int quality = SettingsPrefs.getInstance().getReadQuality(reader);
		// Row 0 is speed priority (quality 1), row 1 quality priority (quality 0): the other one.
		((View) choice.findViewById(R.id.layout_content)).findViewById(quality == 1 ? 1 : 0).performClick();
		// OK commits the choice; the assertion follows it.
		choice.findViewById(R.id.tv_dialog_ok).performClick();
		// With quality 1 at the start, the row with id 1 is clicked and 0 is expected; with 0, the
		// row with id 0 and then 1.
		assertEquals(quality == 1 ? 0 : 1, SettingsPrefs.getInstance().getReadQuality(reader));
	}

	/**
	 * 第2话 from the detail, turned to 双页从左向右 (mode 7) in the read settings: a tap in the
	 * middle of the pages and one at the read info's 设置 still open the menu.
	 */
	@Test
	public void doublePageReaderOpensTheMenuOnTaps() throws Exception {
		ActivityLauncher.openMangaDetail(main, 1001, 0, null);
		Activity detail = AppLauncher.openNext(main, HDActivityMangaDetail.class);
		ArrayList<View> chapter = new ArrayList<View>();
		// Finds the chapter's row by its text in the detail; clicking the first match starts the
		// reader for chapter 65538.
		detail.getWindow().getDecorView().findViewsWithText(chapter, "第2话 山门", View.FIND_VIEWS_WITH_TEXT);
		chapter.get(0).performClick();
		// Saved after the click but before the reader opens, under the download path of chapter
		// 65538.
		AppLauncher.saveIndex(server, 65538, AppPaths.getDownloadPicDir(1001, 65538));
		Activity reader = AppLauncher.openReader(shadowOf(detail).getNextStartedActivity(), 1000);
		tapMenuBtn(reader);
		// Tag 204 is the menu entry that asks for the read settings through
		// startActivityForResult, taken below.
		reader.getWindow().getDecorView().findViewWithTag(204).performClick();
		AppLauncher.idle(500);
		ShadowActivity.IntentForResult asked = shadowOf(reader).getNextStartedActivityForResult();
		Activity settings = AppLauncher.open(asked.intent, 200);
		// Choosing horizontal reading reveals the flip-page option, which is checked shown before
		// it is clicked.
		settings.findViewById(R.id.read_set_mode_horz).performClick();
		assertTrue(settings.findViewById(R.id.set_horz_flip_page).isShown());
		settings.findViewById(R.id.set_horz_flip_page).performClick();
		// The settings result is fed back to the reader by hand; the shadowed activities do not
		// pass it on by themselves.
		shadowOf(reader).receiveResult(asked.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		AppLauncher.idle(1000);
		// After the result, the reader's current view has become an ImageReaderView.
		assertTrue(((ViewBukaReader) reader.findViewById(R.id.viewBukaReader)).getCurrentReaderView() instanceof ImageReaderView);
		// The first tap closes the flip tips over the pages.
		View root = reader.getWindow().getDecorView();
		AppLauncher.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
		// Null rather than hidden: the tips view is taken out of the hierarchy.
		assertNull(reader.findViewById(R.id.flipInfoIcon));

		AppLauncher.menuShowsAndHidesOnTaps(reader, 204);
		tapMenuBtn(reader);
		assertTrue(reader.findViewById(R.id.menuTopBar).isShown());
	}

	/** A tap at the middle of the read info's 设置. */
	private static void tapMenuBtn(Activity reader) throws Exception {
		// Taps at the centre of the button's visible rect in window coordinates, so the touch
		// passes through the reader's own touch handling instead of performClick.
		android.graphics.Rect menuBtn = new android.graphics.Rect();
		reader.findViewById(R.id.menuBtn).getGlobalVisibleRect(menuBtn);
		AppLauncher.tap(reader, menuBtn.centerX(), menuBtn.centerY());
	}

	/** Signed in, the favourites tab takes the server's favourites through the sync. */
	@Test
	public void myMangaSyncsFavouritesOfTheServer() throws Exception {
		String user = "shelf@example.com";
		// The API calls take the hashed credential; the login screen below is given the plain
		// password.
		String hash = AccountValidator.hashCredential(user, "secret1");
		ApiClient api = new ApiClient();
		// Code 0 is the success these API calls are checked for.
		assertEquals(0, api.registerUser(1, user, hash, "").code);
		String token = api.loginBuka(user, hash).token;
		// One never read (no chapter), one read up to its first chapter.
		JSONArray edit = new JSONArray().put(new JSONObject()
				.put("mid", 1002).put("cid", 0).put("pic", 0).put("oper", 1).put("delay", 0))
				.put(new JSONObject().put("mid", 1001).put("cid", 65537).put("pic", 0).put("oper", 1).put("delay", 0));
		// Sent before the app signs in, so these favourites exist only on the server when the
		// app's sync runs.
		assertEquals(0, api.getFavoriteList(token, edit, false).code);

		openMyTab(0);
		// Tab 0 of the my page holds the user row that opens the login screen.
		main.findViewById(R.id.userInfoLayout).performClick();
		Activity login = AppLauncher.openNext(main, HDActivityLogin.class);
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText("secret1");
		login.findViewById(R.id.loginBtn).performClick();
		// Login finishes after the click; await idles until the session reports signed in.
		await(() -> UserSession.getInstance().isLoggedIn());
		// back on the main screen, the my tab is shown again
		ViewBukaViewPager pager = (ViewBukaViewPager) main.findViewById(R.id.buka_viewPager);
		// Turning to page 0 and back to page 3 shows the my page anew after the login screen.
		pager.setCurrentPage(0, false);
		AppLauncher.idle(200);
		pager.setCurrentPage(3, false);
		// The first wait is for the sync to write 1002 into the local table, the second for its
		// title to reach the screen.
		await(() -> collected(1002) != null);
		await(() -> AppLauncher.texts(main).contains("樱花街的信"));
		// 1002 was sent with cid 0 and must show the unread label; 1001, sent with chapter 65537,
		// shows the chapter it was read up to.
		assertTrue(AppLauncher.texts(main).toString(), AppLauncher.texts(main).contains("未看"));
		assertTrue(AppLauncher.texts(main).contains("看到第1话 出发"));
	}

	/**
	 * A category from the categories tab, its sort tabs from the server, another sort reordering
	 * it; a group without sorting.
	 */
	@Test
	public void categoryGridSortTabs() throws Exception {
		((ViewBukaViewPager) main.findViewById(R.id.buka_viewPager)).setCurrentPage(2, false);
		// Page 2 holds the categories; the idle lets its grid load from the server before the
		// click.
		AppLauncher.idle(2000);
		clickItem(main, "悬疑");
		Activity grid = AppLauncher.openNext(main, HDActivityMangaCategoryGrid.class);
		List<String> shown = AppLauncher.texts(grid);
		// The three sort tabs for this category come from the server.
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("最近更新", "人气最高", "评分最高")));
		// In the first sort 猫咪侦探社 stands before 雾港疑案, and 星河剑客 is not in this category at all.
		assertTrue(shown.toString(), indexOf(shown, "猫咪侦探社") < indexOf(shown, "雾港疑案"));
		assertTrue(shown.toString(), !shown.contains("星河剑客"));

		((ViewSwitchPagerTabbar) grid.findViewById(R.id.switchPagerTabbar)).selectTab(1);
		AppLauncher.idle(2000);
		shown = AppLauncher.texts(grid);
		assertTrue(shown.toString(), indexOf(shown, "雾港疑案") < indexOf(shown, "猫咪侦探社"));

		// a group without sorting (the finished manga) gets no sort tabs
		clickItem(main, "完结");
		grid = AppLauncher.openNext(main, HDActivityMangaCategoryGrid.class);
		shown = AppLauncher.texts(grid);
		assertTrue(shown.toString(), !shown.contains("人气最高") && !shown.contains("星河剑客"));
		indexOf(shown, "樱花街的信");
	}

	/**
	 * Chapters chosen on a manga's detail are downloaded by the service; the tip's button leads to
	 * the downloads tab, whose manga opens the download manager, which deletes them.
	 */
	@Test
	public void chaptersDownloadedAndDeletedInTheDownloadManager() throws Exception {
		ActivityLauncher.openMangaDetail(main, 1002, 0, null);
		HDActivityMangaDetail detail = (HDActivityMangaDetail) AppLauncher.openNext(main, HDActivityMangaDetail.class);
		// The download button enters chapter selection; setChapterSelected marks 65537 directly
		// instead of a tap on its row.
		detail.findViewById(R.id.dlBtn).performClick();
		detail.setChapterSelected(65537, true);
		detail.findViewById(R.id.dlConfirmBtn).performClick();
		// Confirms the alert that the download confirmation shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The network check runs the download, which then shows the tips.
		await(() -> {
			DownloadInfoDao.DownloadInfo row = DownloadInfoDao.getInstance().queryItem(1002, 65537);
			// Only row status 3 ends the wait; the tips dialog is read right after.
			return row != null && row.status == 3;
		});
		// Once the row is done, the latest alert dialog is the tips.
		AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(FileUtils.hasContent(AppPaths.getDownloadFile(1002, 65537)));
		// The unselected chapter 65538 got no download row.
		assertNull(DownloadInfoDao.getInstance().queryItem(1002, 65538));

		tips.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppLauncher.idle(100);
		Intent back = shadowOf(detail).getNextStartedActivity();
		assertEquals(HDActivityMain.class.getName(), back.getComponent().getClassName());
		// The tips button started HDActivityMain again; the test hands that intent to the open
		// main screen through onNewIntent by reflection.
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, back));
		AppLauncher.idle(1500);
		assertEquals(View.VISIBLE, main.findViewById(R.id.downloadGrid).getVisibility());
		// The downloaded manga's title in the downloads grid opens the download manager.
		clickItem(main, "樱花街的信");
		Activity manage = AppLauncher.openNext(main, HDActivityDownloadManager.class);
		assertTrue(AppLauncher.texts(manage).toString(), AppLauncher.texts(manage).toString().contains("第1话"));

		// Edit, select all and delete, then the confirmation's positive button.
		manage.findViewById(R.id.editBtn).performClick();
		manage.findViewById(R.id.selAllBtn).performClick();
		manage.findViewById(R.id.delBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppLauncher.idle(100);
		// Deletion finishes after the confirmation; await until the row is gone, and then the file
		// must be gone too.
		await(() -> DownloadInfoDao.getInstance().queryItem(1002, 65537) == null);
		assertTrue(!new File(AppPaths.getDownloadFile(1002, 65537)).exists());
	}

	/** A folder added on the local tab, opened, and a zip in it handed to the local reader. */
	@Test
	public void localFolderZipOpensInReader() throws Exception {
		// A folder under the mounted external storage holding one zip with a single small entry;
		// only the zip's name is checked at the end.
		File folder = new File(Environment.getExternalStorageDirectory(), "comics/海边");
		assertTrue(folder.mkdirs());
		File zip = new File(folder, "第1话.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("001.txt"));
		out.write("page".getBytes("UTF-8"));
		out.closeEntry();
		out.close();

		openMyTab(3);
		main.findViewById(R.id.addLayout).performClick();
		// The add row asks for a directory through startActivityForResult.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(HDActivitySelectDirectory.class.getName(), pick.getComponent().getClassName());
		Activity select = AppLauncher.open(pick, 1000);
		select.findViewById(R.id.path).performClick();
		// The path row opens an input dialog, taken as the latest dialog.
		Dialog input = ShadowDialog.getLatestDialog();
		// A path that is not there keeps the dialog open, to be corrected.
		((EditText) input.findViewById(R.id.input)).setText(folder.getPath() + "/无");
		input.findViewById(R.id.ok).performClick();
		assertTrue(input.isShowing());
		((EditText) input.findViewById(R.id.input)).setText(folder.getPath());
		input.findViewById(R.id.ok).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// A valid path brings up a confirmation alert; if it does not, the latest toast's text is
		// the failure message.
		assertTrue(ShadowToast.getTextOfLatestToast(), confirm != null && confirm.isShowing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppLauncher.idle(100);
		// The selector finishes with its result, which is fed back to main by hand.
		assertTrue(select.isFinishing());
		shadowOf(main).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		AppLauncher.idle(1000);

		// The added folder is listed under its name on the local tab.
		clickItem(main, "海边");
		Activity read = AppLauncher.openNext(main, HDActivitySelectRead.class);
		clickItem(read, "第1话.zip");
		Intent reader = shadowOf(read).getNextStartedActivity();
		assertEquals(ActivityLocalReader.class.getName(), reader.getComponent().getClassName());
		// buildRequest over the intent's path and chapter extras must name the zip as the entry to
		// read.
		assertEquals("第1话.zip", ActivityLocalReader.buildRequest(reader.getStringExtra("path"),
				reader.getStringExtra("chapter")).entryName);
	}

	/**
	 * The local browser lists folders and archives but no other files, enters a folder and goes
	 * back up by its first entry.
	 */
	@Test
	public void localBrowserFiltersAndNavigates() throws Exception {
		// A folder with a subfolder holding a zip, a zip of its own and a txt; the txt is the file
		// that must be filtered out.
		File folder = new File(Environment.getExternalStorageDirectory(), "comics/山中");
		File volume = new File(folder, "卷一");
		assertTrue(volume.mkdirs());
		assertTrue(new File(volume, "第2话.zip").createNewFile());
		assertTrue(new File(folder, "第1话.zip").createNewFile());
		assertTrue(new File(folder, "说明.txt").createNewFile());
		Intent intent = new Intent(main, HDActivitySelectRead.class);
		intent.putExtra("key_path", folder.getPath());
		// Opened directly with key_path, not through the local tab.
		Activity read = AppLauncher.open(intent, 1000);
		List<String> shown = AppLauncher.texts(read);
		assertTrue(shown.toString(), shown.contains("卷一") && shown.contains("第1话.zip") && !shown.contains("说明.txt"));

		clickItem(read, "卷一");
		AppLauncher.idle(1000);
		shown = AppLauncher.texts(read);
		// Inside the subfolder the screen shows its path and only its own zip; the parent's zip is
		// gone.
		assertTrue(shown.toString(), shown.contains(volume.getPath()) && shown.contains("第2话.zip") && !shown.contains("第1话.zip"));
		// Entering a folder starts no activity; the browsing stays within HDActivitySelectRead.
		assertNull(shadowOf(read).getNextStartedActivity());

		// The grid is found by the inner zip's name; its child at position 0 is the entry that
		// goes back up, clicked with id 0.
		AbsListView grid = findList(read.getWindow().getDecorView(), "第2话.zip");
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		AppLauncher.idle(1000);
		assertTrue(AppLauncher.texts(read).toString(), AppLauncher.texts(read).contains("第1话.zip") && AppLauncher.texts(read).contains(folder.getPath()));
	}

	/** Settings from the my tab: its four headers, the download path and the cache clear of the general page. */
	@Test
	public void settingsAndAbout() throws Exception {
		openMyTab(0);
		main.findViewById(R.id.settingLayout).performClick();
		Activity settings = AppLauncher.openNext(main, HDActivitySetting.class);
		// Each of the four header titles must be among the shown texts.
		for (int header : new int[] {R.string.hd_setting_general, R.string.hd_setting_read, R.string.hd_setting_network, R.string.hd_setting_about}) {
			assertTrue(AppLauncher.texts(settings).toString(), AppLauncher.texts(settings).contains(settings.getString(header)));
		}

		Intent general = new Intent(main, HDActivitySetting.class);
		// EXTRA_SHOW_FRAGMENT opens the general preference page directly in a new
		// HDActivitySetting.
		general.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, FragmentGeneralPreference.class.getName());
		Activity page = AppLauncher.open(general, 500);
		assertTrue(AppLauncher.texts(page).toString(), AppLauncher.texts(page).contains(AppPaths.getDownloadDir()));
		// A file placed in the thumbnail dir before clearing; its removal proves the cache clear
		// ran.
		File cached = new File(AppPaths.getThumbDir(), "1001.jpg");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		clickItem(page, page.getString(R.string.setting_clear_cache));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppLauncher.idle(100);
		// The clear is not done by the time the dialog closes; await until the file is gone.
		await(() -> !cached.exists());

		Activity about = AppLauncher.open(aboutEntry(R.string.hd_setting_about_app, HDActivityAboutBuka.class), 200);
		assertTrue(AppLauncher.texts(about).toString(), AppLauncher.texts(about).contains(about.getString(R.string.hd_join_us)));
		about.findViewById(R.id.layout_join_us).performClick();
		Intent join = shadowOf(about).getNextStartedActivity();
		assertEquals(HDActivityWebView.class.getName(), join.getComponent().getClassName());
	}

	/** The intent that an entry of the settings' about page starts. */
	private Intent aboutEntry(int title, Class<?> expected) throws Exception {
		// Opens a fresh settings activity on the about fragment, clicks the row with the given
		// title, and asserts the started intent's class before returning it for the caller to
		// open.
		Intent aboutPage = new Intent(main, HDActivitySetting.class);
		aboutPage.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, FragmentAboutPreference.class.getName());
		Activity page = AppLauncher.open(aboutPage, 500);
		clickItem(page, page.getString(title));
		Intent started = shadowOf(page).getNextStartedActivity();
		assertEquals(expected.getName(), started.getComponent().getClassName());
		return started;
	}

	/**
	 * A new conversation of the first category, from the settings' about page: the reply is kept
	 * and listed under its category.
	 */
	@Test
	public void feedbackConversation() throws Exception {
		Activity feedback = AppLauncher.open(aboutEntry(R.string.hd_setting_feedback, HDActivityFeedback.class), 200);
		feedback.findViewById(R.id.bt_add_conversation).performClick();
		// The add button starts the conversation for a result, with flag_feedback_type 101 for the
		// first category.
		Intent start = shadowOf(feedback).getNextStartedActivityForResult().intent;
		assertEquals(101, start.getIntExtra("flag_feedback_type", 0));
		Activity talk = AppLauncher.open(start, 500);
		assertEquals(HDActivityFeedbackConversation.class, talk.getClass());
		((EditText) talk.findViewById(R.id.et_reply_content)).setText("下载很慢");
		talk.findViewById(R.id.tv_send_reply).performClick();
		AppLauncher.idle(500);
		// The sent reply appears in the conversation after the idle.
		assertTrue(AppLauncher.texts(talk).toString(), AppLauncher.texts(talk).toString().contains("下载很慢"));
		// Back finishes the conversation with a result, which is handed to the feedback list so
		// that it lists the reply.
		talk.findViewById(R.id.bt_back).performClick();
		shadowOf(feedback).receiveResult(start, shadowOf(talk).getResultCode(), shadowOf(talk).getResultIntent());
		AppLauncher.idle(500);
		assertTrue(AppLauncher.texts(feedback).toString(), AppLauncher.texts(feedback).toString().contains("下载很慢"));
	}

	/** The network test, from the button of a detail's error box (a manga the server lacks): each check passes. */
	@Test
	public void networkTestFromAnErrorBox() throws Exception {
		// mid 9999 is absent from the server, so the detail shows its error box with the network
		// check button.
		ActivityLauncher.openMangaDetail(main, 9999, 0, null);
		Activity detail = AppLauncher.openNext(main, HDActivityMangaDetail.class);
		View check = detail.findViewById(R.id.checkNetwork);
		assertTrue(check.isShown());
		check.performClick();
		final Activity test = AppLauncher.openNext(detail, HDActivityNetConnectTest.class);
		// The fullwidth colon joins each check's label to the OK text; every line must take that
		// form.
		final String ok = "：" + test.getString(R.string.netTestOk);
		// The SD card line is waited for first, then all four lines are checked.
		await(() -> AppLauncher.texts(test).toString().contains(test.getString(R.string.netTestSdCard)));
		int[] checks = {R.string.netTestOnline, R.string.netTestIndex, R.string.netTestImage, R.string.netTestSdCard};
		for (int line : checks) {
			assertTrue(AppLauncher.texts(test).toString(), AppLauncher.texts(test).contains(test.getString(line) + ok));
		}
	}
}
