/*
 * Runs the app's catalogue features under Robolectric, starting from a bare host Activity and
 * using the app's own launchers, link dispatch and screens, against a local server that is started
 * fresh for every test. Started screens are taken from the starting activity's shadow and opened
 * with openStarted, which also checks their class. shown and Screens.findByText read what a screen
 * displays. Favourites, history, ratings, settings and download rows are checked in the app's
 * stores as well as on screen, and some results are checked again by calling ApiClient or the
 * server's store directly.
 */
package cn.elvetro.manga.md.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.support.v7.widget.RecyclerView;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.elvetro.manga.logic.ActivityLauncher;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.RatingPreferences;
import cn.elvetro.manga.logic.RequestData_Search;
import cn.elvetro.manga.md.dialog.RateDialog;
import cn.elvetro.manga.md.model.d.ComicSortedListResponse;
import cn.elvetro.manga.md.fragment.FragmentNewDetailAddTag;
import cn.elvetro.manga.md.fragment.FragmentSearchHistory;
import cn.elvetro.manga.md.fragment.FragmentSearchResult;
import cn.elvetro.manga.logic.DownloadInfoDao;
import cn.elvetro.manga.logic.DownloadSync;
import cn.elvetro.manga.logic.LinkRouter;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.SessionUser;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.widget.NestedScrollWebView;
import cn.elvetro.manga.md.widget.ViewMangaChapterGrid;
import cn.elvetro.manga.service.DownloadContracts;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.ui.ActivityBukaInfo2;
import cn.elvetro.manga.ui.ActivityBukaReader;
import cn.elvetro.manga.ui.ActivitySetting;
import cn.elvetro.manga.ui.RecomAfterReadView;
import cn.elvetro.manga.ui.ActivitySettingRead;
import cn.elvetro.manga.util.FileSizeFormatter;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.NightModeManager;
import cn.elvetro.manga.ui.AppUpdater;
import cn.elvetro.manga.ui.FragmentPreviewMangaWeb;
import cn.elvetro.wbk.ui.R;
import cn.elvetro.manga.ui.AppLauncher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Scanner;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Catalogue jobs as the app opens them, against the server replacement: the preview sheet, a
 * manga's detail (chapters, rating, a tag, downloads), search (suggestions, hot keywords,
 * history), an author's works, a tag's list, new favourites, a gift code, settings, follow-us and
 * the update check.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest {
	private LocalServer server;
	/**
	 * Application context, read once per test in startServer.
	 */
	private Context app;
	/** The screen the jobs are opened from. */
	private Activity host;

	@Before
	public void startServer() throws Exception {
		server = LocalServer.startForApp();
		app = RuntimeEnvironment.getApplication();
		// Storage access is granted before any screen opens, since several tests write to external
		// storage.
		AppLauncher.grantStorage();
		// A plain Activity taken through its lifecycle serves as the starting point for launchers
		// that need an Activity.
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The screen the last started intent names, opened with that intent. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T openStarted(Activity from, Class<T> expected) {
		// Consumes the oldest started intent, so calls take started screens in order; the test
		// fails if none was started or if it names another class.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Screens.open(expected, next);
	}

	/** The texts the screen shows, joined. */
	private static String shown(Activity screen) {
		// The texts collected from the decor view are joined into one string for contains checks.
		return AppLauncher.texts(screen.getWindow().getDecorView()).toString();
	}

	private static boolean favourite(Context context, int mid) {
		// Opens the history table for one lookup and releases it right after, so no handle stays
		// open between steps.
		MangaHistoryTable table = new MangaHistoryTable();
		assertTrue(table.init(context));
		boolean has = DownloadSync.hasItem(table, mid);
		table.release();
		return has;
	}

	@Test
	public void previewSheetsShowAndAddTheirOwnManga() throws Exception {
		// Two manga are tried in turn, so a sheet that showed one fixed manga would fail.
		for (int mid : new int[] {1003, 1005}) {
			// Link kind 27, with the manga id as its parameter, must start the preview screen.
			LinkRouter.dispatch(host, 27, String.valueOf(mid), null);
			final ActivityPreviewManga preview = openStarted(host, ActivityPreviewManga.class);
			// The preview fragment is added after the screen opens, so the test waits for it by
			// tag.
			assertTrue(Screens.runUntil(() -> preview.getSupportFragmentManager()
					.findFragmentByTag(FragmentPreviewMangaWeb.TAG_PREVIEW) != null, 10000));
			// The sheet's page is one of that manga's, served by the replacement.
			String page = shadowOf(((FragmentPreviewMangaWeb) preview.getSupportFragmentManager()
					.findFragmentByTag(FragmentPreviewMangaWeb.TAG_PREVIEW)).getWebView()).getLastLoadedUrl();
			// The URL must point at the local server, so the page can be fetched from it below.
			assertTrue(page, page.startsWith("http://" + server.host() + "/"));
			// Reads the whole page (the \A delimiter) and requires a picture path under this
			// manga's id.
			try (InputStream in = new URL(page).openStream()) {
				assertTrue(page, new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("/pics/" + mid + "/"));
			}
			// The collect button must save this manga as a favourite.
			Screens.click(preview.findViewById(R.id.collect));
			assertTrue(String.valueOf(mid), favourite(preview, mid));
		}
	}

	/** The preview sheet's kind of web view, dragged up in a parent that scrolls what the view leaves over. */
	@Test
	public void webViewDragIsNotScrolledTwiceByItsParent() {
		// The parent is 100 px tall and its content 300 px, so the parent has 200 px it could
		// scroll.
		NestedScrollView parent = new NestedScrollView(host);
		NestedScrollWebView web = new NestedScrollWebView(host);
		LinearLayout page = new LinearLayout(host);
		page.addView(web, new ViewGroup.LayoutParams(400, 300));
		parent.addView(page);
		parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 400, 100);
		// A down at y=80 followed by a move to y=50 is a 30 px upward drag.
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 80, 0));
		web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 50, 0));
		// The view, at its top, takes the 30 px itself, so none is left over for the parent.
		assertEquals(0, parent.getScrollY());
	}

	/** The view at a chapter's end shows a favourite as one and leaves it one. */
	@Test
	public void chapterEndViewLeavesTheFavourite() {
		// Saves 1002 as a favourite first; bind is then passed false, and the label must still
		// offer removal.
		assertTrue(DownloadSync.saveItem(app, 1002, "樱花街的信", 0, "", 0, "", 2, "2026-12-01", null, null, 0, 0, true));
		RecomAfterReadView end = new RecomAfterReadView(host);
		end.bind(1002, "樱花街的信", false, "");
		assertEquals(app.getString(R.string.detailRemoveFav),
				((TextView) end.findViewById(R.id.tv_favorite)).getText().toString());
		// Showing the view must not remove the favourite.
		assertTrue(favourite(app, 1002));
	}

	@Test
	public void giftCodeIsFetchedAndCopied() throws Exception {
		PackageInfo game = new PackageInfo();
		game.packageName = "example.blocks";
		shadowOf(app.getPackageManager()).installPackage(game);
		// The gift is requested for a logged-in user.
		Screens.logIn();
		ActivityLauncher.openGift(host, 21);
		final Activity gift = openStarted(host, cn.elvetro.manga.ui.ActivityGameGift.class);
		final View button = gift.findViewById(R.id.get_gift_button);
		// The gift's title appearing marks the gift data as loaded before the button is pressed.
		assertTrue(Screens.runUntil(() -> shown(gift).contains("方块消除新手礼包"), 10000));
		Screens.click(button);
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// Success means the fetched code is on the clipboard; contentEquals is used because
		// getText returns a CharSequence.
		assertTrue(Screens.runUntil(() -> clipboard.getText() != null && "BLK-0001".contentEquals(clipboard.getText()), 10000));
	}

	@Test
	public void updateCheckOffersTheNewerVersionAndInstallsIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Publishes version 2, named 1.1.0, with its notes on the local server, and the check must
		// offer it.
		server.store.publishVersion(2, "1.1.0", "修复了阅读器的问题");
		new AppUpdater().checkUpdate(host, false);
		// Waits for a showing dialog that has a positive button and a message naming 1.1.0.
		assertTrue(Screens.runUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && d.getButton(DialogInterface.BUTTON_POSITIVE) != null
					&& shadowOf(d).getMessage() != null && shadowOf(d).getMessage().toString().contains("1.1.0");
		}, 10000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming must lead to an activity started with the Android package-archive MIME type,
		// which is the install request.
		assertTrue(Screens.runUntil(() -> {
			Intent next = shadowOf(host).peekNextStartedActivity();
			return next != null && "application/vnd.android.package-archive".equals(next.getType());
		}, 10000));
	}

	@Test
	public void followUsOpensTheSite() throws Exception {
		Activity about = Screens.open(ActivityBukaInfo2.class, new Intent(app, ActivityBukaInfo2.class));
		Screens.click(about.findViewById(R.id.ll_follow_us));
		// The follow-us row must open the follow-us screen.
		Activity follow = openStarted(about, ActivityFollowUs.class);
		Screens.click(follow.findViewById(R.id.site_layout));
		Intent site = shadowOf(follow).getNextStartedActivity();
		// The site row must fire ACTION_VIEW with the fixed site URL, for a browser outside the
		// app to handle.
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.manga-site.example", site.getDataString());
	}

	@Test
	public void tagListsItsManga() throws Exception {
		// Link kind 28, with a tag name, must open that tag's manga list.
		LinkRouter.dispatch(host, 28, "悬疑", null);
		final Activity list = openStarted(host, ActivityTagMangaList.class);
		assertTrue(Screens.runUntil(() -> shown(list).contains("雾港疑案"), 10000));
		// Only manga carrying the tag are listed, so 星河剑客 must be absent once 雾港疑案 has appeared.
		assertTrue(shown(list), !shown(list).contains("星河剑客"));
	}

	@Test
	public void authorsWorksFromTheDetail() throws Exception {
		// Every detail open in this class passes 0 and an empty string after the manga id.
		final ActivityMangaDetail detail = Screens.open(ActivityMangaDetail.class,
				ActivityMangaDetail.newIntent(app, 1001, 0, ""));
		View content = detail.findViewById(R.id.detail_content);
		// The author's name becomes a view in the detail content once loaded, and tapping it must
		// open the author screen.
		assertTrue(Screens.runUntil(() -> Screens.findByText(content, "林山") != null, 10000));
		Screens.click(Screens.findByText(content, "林山"));
		final Activity author = openStarted(detail, cn.elvetro.manga.ui.ActivityAuthor.class);
		assertTrue(Screens.runUntil(() -> shown(author).contains("雾港疑案"), 10000));
		// Both manga appear here, unlike in the tag list.
		assertTrue(shown(author), shown(author).contains("星河剑客"));
	}

	@Test
	public void newFavouritesListTheUpdatedOnesAndOpenThem() throws Exception {
		// Both manga are saved with the same update time, so only the notice below can mark one of
		// them as updated.
		assertTrue(DownloadSync.saveItem(app, 1001, "星河剑客", 0, "", 0, "", 2, "2026-12-01 10:00:00", null, null, 0, 0, true));
		assertTrue(DownloadSync.saveItem(app, 1002, "樱花街的信", 0, "", 0, "", 2, "2026-12-01 10:00:00", null, null, 0, 0, true));
		// A chapter-update notice for one of them.
		MangaHistoryTable table = new MangaHistoryTable();
		assertTrue(table.init(app));
		// Records a later update time for 1001 only.
		assertTrue(table.markNeedUpload(1001, 3, "2026-12-10 10:00:00"));
		table.release();

		// Link kind 31, with an empty parameter, must open the new-favourites screen.
		LinkRouter.dispatch(host, 31, "", null);
		final ActivityNewFavorites screen = openStarted(host, ActivityNewFavorites.class);
		final RecyclerView list = screen.findViewById(R.id.histories);
		// Exactly one row is expected, because 1002 has no update notice.
		assertTrue(Screens.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 5000));
		// The list is laid out by hand so that its rows exist for the text check and for
		// findViewHolderForAdapterPosition.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		assertTrue(AppLauncher.texts(list).contains("星河剑客"));
		Screens.click(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.manga_editor_layout));
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityMangaDetail.class.getName(), detail.getComponent().getClassName());
		// The tapped row must open the detail of 1001.
		assertEquals(1001, detail.getIntExtra("mangaId", 0));
	}

	private ActivityMangaDetail openDetail(int mid) throws Exception {
		final ActivityMangaDetail detail = Screens.open(ActivityMangaDetail.class, ActivityMangaDetail.newIntent(app, mid, 0, ""));
		// The rating bar being present is taken as the detail having loaded.
		assertTrue(Screens.runUntil(() -> detail.findViewById(R.id.rate_bar) != null, 10000));
		return detail;
	}

	@Test
	public void ratingFromTheDetailReachesTheServer() throws Exception {
		ActivityMangaDetail detail = openDetail(1004);
		// An ACTION_UP on the rating bar is what opens the rate dialog.
		detail.findViewById(R.id.rate_bar).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof RateDialog);
		((RatingBar) dialog.findViewById(R.id.ratingBar_my_score)).setRating(2);
		Screens.click(dialog.findViewById(R.id.tv_confirm));
		// The chosen score is stored locally right after confirming.
		assertEquals(2, RatingPreferences.getInstance().getRating(app, 1004));
		assertTrue(Screens.runUntil(() -> {
			// The server's side is checked through a search, which reflects the rating only after
			// the app's request has arrived.
			RequestData_Search found = new ApiClient().searchManga("雾港", 0, 0, "", 0, 10, true, 1);
			return found != null && found.items.length == 1 && found.items[0].rate == 40;
		}, 5000));
	}

	@Test
	public void tagIsAddedFromTheDetail() throws Exception {
		Screens.logIn();
		ActivityMangaDetail detail = openDetail(1002);
		ViewGroup tags = detail.findViewById(R.id.tag_layout);
		// The last child of the tag row is taken as the add control.
		Screens.click(tags.getChildAt(tags.getChildCount() - 1));
		Fragment add = detail.getSupportFragmentManager().findFragmentByTag(FragmentNewDetailAddTag.TAG);
		assertNotNull(add);
		((EditText) add.getView().findViewById(R.id.et_tag)).setText("青春");
		Screens.click(add.getView().findViewById(R.id.iv_add));
		// iv_add puts the typed tag in the list, and the complete button sends it.
		Screens.click(add.getView().findViewById(R.id.new_detail_add_tag_complete_tv));
		assertTrue(Screens.runUntil(() -> detail.getString(R.string.new_detail_add_tag_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Asks the server directly which manga carry the new tag; only 1002 may.
		ComicSortedListResponse tagged = new ApiClient().getTagItems("青春", 0, 10);
		assertEquals(1, tagged.comics.length);
		assertEquals(1002, tagged.comics[0].id);
	}

	@Test
	public void tagOnTheDetailListsItsManga() throws Exception {
		ActivityMangaDetail detail = openDetail(1004);
		ViewGroup tags = detail.findViewById(R.id.tag_layout);
		assertTrue(Screens.runUntil(() -> Screens.findByText(tags, "悬疑") != null, 10000));
		View row = Screens.findByText(tags, "悬疑");
		// findByText returns the inner text view, so the loop climbs to the direct child of
		// tag_layout, which takes the tap.
		while (row.getParent() != tags) {
			// The tag row the user taps.
			row = (View) row.getParent();
		}
		Screens.click(row);
		final Activity list = openStarted(detail, ActivityTagMangaList.class);
		assertTrue(Screens.runUntil(() -> shown(list).contains("雾港疑案"), 10000));
		// The list must stay open after it has loaded.
		assertTrue(!list.isFinishing());
	}

	/** The search screen as the main screen's search opens it. */
	private ActivitySearch openSearch() {
		ActivityLauncher.openSearch(host);
		return openStarted(host, ActivitySearch.class);
	}

	private static boolean resultShows(ActivitySearch search, String name) {
		Fragment result = search.getSupportFragmentManager().findFragmentByTag(FragmentSearchResult.TAG);
		// Returns false until the result fragment and its view exist, so polling can begin before
		// the search has run.
		return result != null && result.getView() != null && AppLauncher.texts(result.getView()).toString().contains(name);
	}

	@Test
	public void suggestionIsPickedWhileTyping() throws Exception {
		final ActivitySearch search = openSearch();
		((EditText) search.findViewById(R.id.input)).setText("猫");
		// Typing must show a suggestion popup that lists 猫咪侦探社.
		assertTrue(Screens.runUntil(() -> {
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			return popup != null && popup.isShowing() && Screens.findByText(popup.getContentView(), "猫咪侦探社") != null;
		}, 10000));
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(android.R.id.list);
		// If the popup's list does not use android.R.id.list, it is found as the parent of the
		// suggestion's text view.
		if (list == null) {
			list = (ListView) Screens.findByText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "猫咪侦探社").getParent();
		}
		// Picks the first suggestion as a tap would; it must fill the input and run the search.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("猫咪侦探社", ((EditText) search.findViewById(R.id.input)).getText().toString());
		assertTrue(Screens.runUntil(() -> resultShows(search, "猫咪侦探社"), 10000));
	}

	@Test
	public void hotKeywordSearchesAndIsKeptInTheHistory() throws Exception {
		final ActivitySearch search = openSearch();
		final View hints = search.findViewById(R.id.search_hint);
		assertTrue(Screens.runUntil(() -> Screens.findByText(hints, "勇者") != null, 10000));
		Screens.click(Screens.findByText(hints, "勇者"));
		assertTrue(Screens.runUntil(() -> resultShows(search, "打工勇者"), 10000));

		// The history lists the keyword, and picking it searches again.
		Screens.click(search.findViewById(R.id.cancel));
		// cancel leaves the search, and a fresh search screen is opened to see the stored history.
		final ActivitySearch again = openSearch();
		Screens.click(again.findViewById(R.id.history));
		final Fragment history = again.getSupportFragmentManager().findFragmentByTag(FragmentSearchHistory.TAG);
		assertTrue(Screens.runUntil(() -> history.getView() != null && Screens.findByText(history.getView(), "勇者") != null, 5000));
		// The parent of the keyword's text is the tappable history row.
		Screens.click((View) Screens.findByText(history.getView(), "勇者").getParent());
		assertTrue(Screens.runUntil(() -> resultShows(again, "打工勇者"), 10000));
	}

	/** Taps a preference of the settings list as a user does. */
	private static void tapPreference(PreferenceActivity settings, String key) {
		// Finds the preference by key in the root adapter and clicks it through the screen as a
		// list tap would. The main looper is then run so the click takes effect before returning.
		// An unknown key fails the test.
		PreferenceScreen screen = settings.getPreferenceScreen();
		ListAdapter adapter = screen.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				screen.onItemClick(settings.getListView(), null, i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	@Test
	public void downloadFolderChosenInTheSettingsIsWhereChaptersGo() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A folder under external storage, whose path the setting must store.
		File folder = new File(Environment.getExternalStorageDirectory(), "漫画下载");
		assertTrue(folder.mkdirs());
		PreferenceActivity settings = Screens.open(ActivitySetting.class, new Intent(app, ActivitySetting.class));
		tapPreference(settings, "downloadpath");
		// From Android 10 on, the folder is typed in (the menu's second entry).
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(input).getView()).setText(folder.getPath() + "/");
		// The path is typed with a trailing slash, and the assertion below requires it stored
		// without one.
		Screens.click(input.getButton(DialogInterface.BUTTON_POSITIVE));
		// The latest toast is the failure message, showing the screen's reply if the path was
		// refused.
		assertEquals(ShadowToast.getTextOfLatestToast(), folder.getPath(), SettingsPrefs.getInstance().getDownloadAppPath());
		// Download files for a chapter must be placed under the chosen folder.
		assertTrue(AppPaths.getDownloadFile(1001, 1).startsWith(folder.getPath()));
	}

	@Test
	public void settingsChoicesAreWhatTheAppReads() throws Exception {
		PreferenceActivity settings = Screens.open(ActivitySetting.class, new Intent(app, ActivitySetting.class));
		// Each tap must change what the app's own readers of that setting return.
		tapPreference(settings, "useNightMode");
		assertTrue(NightModeManager.getInstance().isEnabled());
		tapPreference(settings, "autoPicQuality");
		assertTrue(SettingsPrefs.getInstance().isAutoPicQuality(app));
		tapPreference(settings, "startPage");
		// The favourites page.
		ListView pages = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Picks row 1 through performItemClick with a real row view; it must store "2" as the
		// start page.
		pages.performItemClick(pages.getAdapter().getView(1, null, pages), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", SettingsPrefs.getInstance().getStartPage(app));
		tapPreference(settings, "readModeSetting");
		// readModeSetting opens the reading settings screen rather than a dialog.
		assertEquals(ActivitySettingRead.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void readSettingsOpenBeforeTheReaderKnowsItsMode() throws Exception {
		// The reader passes its mode, which stays 0 until the chapter has come.
		ActivitySettingRead read = Screens.open(ActivitySettingRead.class,
				new Intent(app, ActivitySettingRead.class).putExtra("readmode", 0));
		// Tapping set_horz_flow_page must return newreadmode 2 even though the mode passed in was
		// 0.
		Screens.click(read.findViewById(R.id.set_horz_flow_page));
		assertEquals(2, shadowOf(read).getResultIntent().getIntExtra("newreadmode", 0));
	}

	@Test
	public void chaptersPickedInTheDetailAreDownloaded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppLauncher.onWifi();
		// The service is created by hand and its binder is registered with the shadow application,
		// so the app's bindService to ServiceMain receives this binder.
		ServiceController<ServiceMain> service = Robolectric.buildService(ServiceMain.class).create();
		IBinder binder = service.get().onBind(new Intent(app, ServiceMain.class));
		shadowOf((Application) app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceMain.class), binder);
		try {
			ActivityMangaDetail detail = openDetail(1001);
			Screens.click(detail.findViewById(R.id.download));
			final View grid = detail.findViewById(R.id.chapter_grid);
			// Runs the loopers for 500 ms so the chapter grid can fill before it is laid out.
			Screens.runUntil(() -> false, 500);
			grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			grid.layout(0, 0, 1080, 1920);
			assertNotNull(Screens.findByText(grid, "第1话 出发"));
			// Picking one chapter must set the summary to 1 chapter and the grid's selected size,
			// formatted by FileSizeFormatter.
			Screens.click(Screens.findByText(grid, "第1话 出发"));
			assertEquals(detail.getString(R.string.detail_download_summary, 1, FileSizeFormatter.formatBytes(
					((ViewMangaChapterGrid) grid).getSelTotalSize())),
					((TextView) detail.findViewById(R.id.download_summary)).getText().toString());
			// 第3话 too, paid and not bought: its download is refused, as its reading is.
			Screens.click(Screens.findByText(grid, "第3话 剑阵"));
			Screens.click(detail.findViewById(R.id.start_download));
			DownloadInfoDao rows = DownloadInfoDao.getInstance();
			assertTrue(rows.ensureReady(app));
			// 65537 was picked and has a row, while 65538 was never picked and has none.
			assertNotNull(rows.queryItem(1001, 65537));
			assertTrue(rows.queryItem(1001, 65538) == null);
			// The free chapter must reach status 3 with files, and the paid one status 5 with
			// none.
			assertTrue(Screens.runUntil(() -> rows.queryItem(1001, 65537).status == 3 && rows.queryItem(1001, 65539).status == 5, 20000));
			assertTrue(FileUtils.hasContent(AppPaths.getDownloadFile(1001, 65537)));
			assertFalse(FileUtils.hasContent(AppPaths.getDownloadFile(1001, 65539)));

			// Bought (the test's own calls pay it from a recharge marked paid), it downloads once the refused
			// one is deleted as the download manager deletes it (its files, then its task).
			Screens.logIn();
			SessionUser me = UserSession.getInstance().getUserInfo();
			ApiClient api = new ApiClient();
			assertTrue(server.store.markPaid(api.payRecharge(me.getSessionKey(), 30, 1, "RECHARGE", "", "", "").payId));
			// Orders chapter 65539 of 1001 for 30; the order id ties the next payment to this
			// order.
			int orderId = api.placeOrder(me.getUserId(), 30, me.getSessionKey(), 1, 30, 30, "[{\"mid\":1001,\"cid\":65539}]", "", "", "", 0).orderId;
			// The ORDER payment names the order as "30,<orderId>" and must return code 0.
			assertEquals(0, api.payByBuka(me.getUserId(), me.getSessionKey(),
					api.payRecharge(me.getSessionKey(), 30, 0, "ORDER", "30," + orderId, "", "").payId).code);
			// The service binder also provides the bookshelf manager, used here to remove the task
			// and add it again.
			DownloadContracts.BookshelfManager manager = ((DownloadContracts.ServiceProvider) binder).getBookshelfManager();
			assertTrue(FileUtils.deleteTreeQuietly(AppPaths.getDownloadPicDir(1001, 65539)));
			assertTrue(manager.removeTask(1001, 65539));
			assertTrue(manager.addDownloadTask(1001, 65539, "星河剑客", "第3话 剑阵", "", 0, 0));
			// Once bought, the same chapter must reach status 3, like the free one.
			assertTrue(Screens.runUntil(() -> rows.queryItem(1001, 65539).status == 3, 30000));
		} finally {
			// The service is destroyed even when an assertion fails, so it does not outlive the
			// test.
			service.destroy();
		}
	}

	/**
	 * The read button opens the reader at the chapter last read, which it names by the chapter's
	 * kind and number. The chapter is at hand as a download leaves it (its index and pictures).
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void readButtonGoesOnFromTheLastReadChapter() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The chapter's index and its three pictures are fetched from the local server into the
		// download folder, under the names index2.dat and N.png.view.
		File dir = new File(AppPaths.getDownloadPicDir(1002, 65538));
		assertTrue(dir.mkdirs());
		copy("http://" + server.host() + "/req3.php?mid=1002&cid=65538", new File(dir, "index2.dat"));
		for (int p = 1; p <= 3; ++p) {
			copy("http://" + server.host() + "/pics/1002/65538/" + p + ".png", new File(dir, p + ".png.view"));
		}
		// History names chapter 65538 as last read, so the read button must go on from it.
		MangaHistoryTable.saveHistory(app, 1002, 65538, "樱花街的信", "第2话 回信", "", 65538, "2026-12-01", 0);
		ActivityMangaDetail detail = openDetail(1002);
		Screens.click(detail.findViewById(R.id.read));
		Intent reader = shadowOf(detail).getNextStartedActivity();
		assertEquals(ActivityBukaReader.class.getName(), reader.getComponent().getClassName());
		assertEquals(1002, reader.getIntExtra("mid", 0));
		MangaHistoryTable table = new MangaHistoryTable();
		assertTrue(table.init(app));
		// Opening the detail must not change the last-read chapter.
		assertEquals(65538, table.queryByMid(1002).latestChapterId);
		table.release();
		// Frames wait for the clock, which the reader's views otherwise keep asking for.
		ShadowChoreographer.setPaused(true);
		final ActivityBukaReader read = Screens.open(ActivityBukaReader.class, reader);
		// The reader must show a title starting with 第2话 once it has opened the local files; the
		// message shows what was shown on failure.
		assertTrue(shown(read), Screens.runUntil(() -> shown(read).contains("第2话 "), 10000));
	}

	private static void copy(String url, File to) throws Exception {
		try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(to)) {
			// Copies in 8 KB chunks until read returns -1, and try-with-resources closes both
			// streams.
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
		}
	}
}
