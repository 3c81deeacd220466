package cn.elvetro.manga.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.elvetro.manga.cache.ComicPager;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.VersionType;

import localserver.LocalServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Opening a local manga: which folder and entry the engine's local store is asked for, a folder,
 * a picture in it and a zip read page by page with their pictures, the reader's menu, and a
 * missing manga closing the reader; and a downloaded chapter in the shop's reader, against the
 * server replacement. Pictures are sized in Java (legacy graphics), not decoded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void requestNamesFolderAndEntry() throws Exception {
		File manga = tmp.newFolder("manga");
		new File(manga, "第2话").mkdir();
		new File(manga, "第1话").mkdir();
		File zip = new File(manga, "第3话.zip");
		zip.createNewFile();

		ComicPager.PagerRequest first = ActivityLocalReader.buildRequest(manga.getPath(), "");
		assertEquals(3, first.index);
		assertEquals(manga.getPath(), first.path);
		assertEquals("第1话", first.entryName);

		ComicPager.PagerRequest named = ActivityLocalReader.buildRequest(manga.getPath(), "第2话");
		assertEquals("第2话", named.entryName);

		ComicPager.PagerRequest file = ActivityLocalReader.buildRequest(zip.getPath(), "");
		assertEquals(manga.getPath(), file.path);
		assertEquals("第3话.zip", file.entryName);

		File pictures = tmp.newFolder("pictures");
		new File(pictures, "001.jpg").createNewFile();
		assertEquals("", ActivityLocalReader.buildRequest(pictures.getPath(), "").entryName);

		assertNull(ActivityLocalReader.buildRequest(new File(manga, "none").getPath(), ""));
	}

	/**
	 * A zip of three pages 20 px wide and 30 high and a spread of two such pages, beside a second
	 * zip of three pages.
	 */
	private File zips() throws Exception {
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
		ByteArrayOutputStream spread = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", spread);
		File zip = new File(tmp.newFolder("archives"), "第1话.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
				ZipOutputStream next = new ZipOutputStream(new FileOutputStream(new File(zip.getParent(), "第2话.zip")))) {
			for (int i = 1; i <= 4; i++) {
				out.putNextEntry(new ZipEntry(i + ".png"));
				out.write((i < 4 ? picture : spread).toByteArray());
				if (i < 4) {
					next.putNextEntry(new ZipEntry(i + ".png"));
					next.write(picture.toByteArray());
				}
			}
		}
		return zip;
	}

	/** The picture the reader's page view shows, as "width x height". */
	private static String picture(Activity reader) {
		Bitmap shown = ((ViewBukaReader) reader.findViewById(R.id.viewBukaReader)).getCurrentReaderView().getCurrentImage();
		return shown == null ? "none" : shown.getWidth() + "x" + shown.getHeight();
	}

	/**
	 * Opens a comic as its list does, the screen laid out before the comic is open (as when
	 * opening takes a moment), and pages forward: the page numbers the reader shows, each with
	 * the picture shown.
	 */
	private static List<String> pagesShown(String path) throws Exception {
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLocalReader.openLocalManga(list, path, "");
		List<Runnable> opening = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(opening::add);
		Activity reader = AppLauncher.open(shadowOf(list).getNextStartedActivity(), 0);
		ShadowPausedAsyncTask.overrideExecutor(null);
		opening.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		ViewBukaReader strip = (ViewBukaReader) reader.findViewById(R.id.viewBukaReader);
		TextView page = (TextView) reader.findViewById(R.id.readPage);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < 7; i++) {
			AppLauncher.idle(400);
			String text = page.getText() + " " + picture(reader);
			if (!shown.contains(text)) {
				shown.add(text);
			}
			strip.pageNext();
		}
		return shown;
	}

	@Test
	public void aFolderAndAZipReadPageByPage() throws Exception {
		AppLauncher.grantStorage();
		File zip = zips();
		File folder = tmp.newFolder("pictures");
		for (int i = 1; i <= 4; i++) {
			ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", new File(folder, i + ".png"));
		}
		// The strip's first page is the top one; the fourth ends the strip at the bottom.
		assertEquals(Arrays.asList("1/4 20x30", "2/4 20x30", "3/4 20x30"), pagesShown(folder.getPath()));
		// A picture opens its folder there.
		assertEquals(Arrays.asList("2/4 20x30", "3/4 20x30"), pagesShown(new File(folder, "2.png").getPath()));
		// The zip goes on into the next one beside it, each page counted within its own archive;
		// the strip shows the spread's halves one above the other, 10 px apart.
		assertEquals(Arrays.asList("1/4 20x30", "2/4 20x30", "3/4 20x30", "4/4 20x70", "1/3 20x30"), pagesShown(zip.getPath()));
	}

	/**
	 * A tap on a zip's page shows the menu with its three entries and a second tap hides it:
	 * 点击区域 shows the regions a tap then turns the page by, the seek bar goes to a page,
	 * brightness opens its dialog, the orientation entry turns the screen to landscape and back
	 * (a tap showing the menu there), the read settings' page mode is then read in, all at the
	 * page read, and the top bar closes the reader.
	 */
	@Test
	public void aTapShowsTheMenuWhoseEntriesDoTheirJobs() throws Exception {
		AppLauncher.grantStorage();
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLocalReader.openLocalManga(list, zips().getPath(), "");
		Activity reader = AppLauncher.openReader(shadowOf(list).getNextStartedActivity(), 1000);
		View root = reader.getWindow().getDecorView();
		AppLauncher.menuShowsAndHidesOnTaps(reader, 204, 203, 202);
		assertEquals(Arrays.asList("阅读方式", "横屏", "亮度"), AppLauncher.texts(reader.findViewById(R.id.menuButtonsContainer)));

		// 点击区域 shows the regions (a tap hides them) and their help; the overlay says what a tap
		// then does: the middle shows the menu, the right third steps the strip on (page 1 is
		// taller than the step), the seek bar following, and the left third back.
		TextView page = (TextView) reader.findViewById(R.id.readPage);
		SeekBar seek = (SeekBar) reader.findViewById(R.id.pageSeekBar);
		AppLauncher.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
		reader.findViewById(R.id.menuTipsButton).performClick();
		AppLauncher.idle(500);
		assertEquals(Arrays.asList("点击左侧翻到上一页，点击右侧翻到下一页"), AppLauncher.texts(reader.findViewById(R.id.viewRegionTips)));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		AppLauncher.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
		AppLauncher.menuShowsAndHidesOnTaps(reader);
		for (int i = 0; i < 2; i++) {
			AppLauncher.tap(reader, root.getWidth() * 5 / 6f, root.getHeight() / 2f);
		}
		assertEquals("2/4 1", page.getText() + " " + seek.getProgress());
		for (int i = 0; i < 2; i++) {
			AppLauncher.tap(reader, root.getWidth() / 6f, root.getHeight() / 2f);
		}
		assertEquals("1/4", page.getText().toString());

		// The menu's seek bar spans the zip's four pages; let go at the last, it shows that page,
		// and at the second that one.
		AppLauncher.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
		assertTrue(seek.isShown());
		assertEquals(3, seek.getMax());
		for (int to : new int[]{3, 1}) {
			seek.setProgress(to);
			shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
			shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
			AppLauncher.idle(500);
			assertEquals((to + 1) + "/4 " + (to == 3 ? "20x70" : "20x30"), page.getText() + " " + picture(reader));
		}

		root.findViewWithTag(202).performClick();
		AppLauncher.idle(500);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		root.findViewWithTag(203).performClick();
		AppLauncher.idle(500);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
		assertEquals("竖屏", ((TextView) root.findViewWithTag(203)).getText().toString());
		// A change of mode reads on at the page read; in the double-page view a tap in the middle
		// shows the menu, whose 竖屏 turns back to the strip.
		ViewBukaReader view = (ViewBukaReader) reader.findViewById(R.id.viewBukaReader);
		assertTrue(view.getCurrentReaderView() instanceof ImageReaderView);
		assertEquals("2/4", page.getText().toString());
		AppLauncher.menuShowsAndHidesOnTaps(reader, 203);
		root.findViewWithTag(203).performClick();
		AppLauncher.idle(500);
		assertTrue(view.getCurrentReaderView() instanceof PagerReaderView);
		assertEquals("2/4", page.getText().toString());

		root.findViewWithTag(204).performClick();
		AppLauncher.idle(500);
		ShadowActivity.IntentForResult asked = shadowOf(reader).getNextStartedActivityForResult();
		Activity settings = AppLauncher.open(asked.intent, 200);
		settings.findViewById(R.id.set_vert_mode_slide_page).performClick();
		shadowOf(reader).receiveResult(asked.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		AppLauncher.idle(1000);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());
		List<String> pictures = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			pictures.add(((TextView) reader.findViewById(R.id.readPage)).getText() + " " + picture(reader));
			((ViewBukaReader) reader.findViewById(R.id.viewBukaReader)).pageNext();
			AppLauncher.idle(500);
		}
		// Page by page from the page read, the spread's two halves each a page (as the strip never
		// shows them), then on into the next zip.
		assertEquals(Arrays.asList("2/4 20x30", "3/4 20x30", "4/4 20x30", "4/4 20x30", "1/3 20x30"), pictures);

		reader.findViewById(R.id.menuMangaInfo).performClick();
		AppLauncher.idle(500);
		assertTrue(reader.isFinishing());
	}

	/**
	 * A downloaded chapter of a favourite in the shop's reader: page down (and volume down, with
	 * volume paging set) steps the strip on and page up (volume up) back. The snapshot's menu offers
	 * the social app found to take a shared picture, and its item shares to it. Paused, with the
	 * favourite's read position saved, the reader no longer holds the screen bright.
	 */
	@Test
	@Config(application = TestBukaApp.class)
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void aDownloadedChapterInTheShopReader() throws Exception {
		LocalServer server = LocalServer.startForApp();
		try {
			AppLauncher.grantStorage();
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			Application app = RuntimeEnvironment.getApplication();
			File dir = new File(AppPaths.getDownloadPicDir(1002, 65538));
			assertTrue(dir.mkdirs());
			for (String[] file : new String[][]{{"req3.php?mid=1002&cid=65538", "index2.dat"}, {"pics/1002/65538/1.png", "1.png.view"},
					{"pics/1002/65538/2.png", "2.png.view"}, {"pics/1002/65538/3.png", "3.png.view"}}) {
				try (InputStream in = new URL("http://" + server.host() + "/" + file[0]).openStream()) {
					Files.copy(in, new File(dir, file[1]).toPath());
				}
			}
			MangaHistoryTable.saveHistory(app, 1002, 65538, "樱花街的信", "第2话 回信", "", 65538, "2026-12-01", 0);
			MangaHistoryTable table = new MangaHistoryTable();
			assertTrue(table.init(app) && table.markCollected(1002));
			table.release();
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("VolumeKey", true).commit();
			ShadowPackageManager apps = shadowOf(app.getPackageManager());
			ComponentName share = new ComponentName("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler");
			apps.addActivityIfNotPresent(share);
			IntentFilter images = new IntentFilter(Intent.ACTION_SEND);
			images.addCategory(Intent.CATEGORY_DEFAULT);
			images.addDataType("image/*");
			apps.addIntentFilterForActivity(share, images);

			ActivityController<ActivityBukaReader> controller = Robolectric.buildActivity(ActivityBukaReader.class,
					new Intent(app, ActivityBukaReader.class).putExtra("mid", 1002).putExtra("share_url", "http://" + server.host() + "/share?s=1")).create().start().postCreate(null).resume();
			AppLauncher.idle(2500);
			controller.visible().topActivityResumed(true);
			AppLauncher.idle(1000);
			ActivityBukaReader reader = controller.get();
			PagerReaderView strip = (PagerReaderView) ((ViewBukaReader) reader.findViewById(R.id.viewBukaReader)).getCurrentReaderView();
			List<Integer> pages = new ArrayList<Integer>(Arrays.asList(strip.getCurrentPicNo()));
			for (int key : new int[]{KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP}) {
				for (int i = 0; i < 2; i++) {
					reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
					AppLauncher.idle(1000);
				}
				pages.add(strip.getCurrentPicNo());
			}
			assertEquals(Arrays.asList(1, 2, 1, 2, 1), pages);

			// The snapshot's menu offers the social app found to take a shared picture; its item shares to it.
			AppLauncher.tap(reader, strip.getWidth() / 2f, strip.getHeight() / 2f);
			reader.getWindow().getDecorView().findViewWithTag(200).performClick();
			AppLauncher.idle(1000);
			Dialog shares = ShadowDialog.getLatestDialog();
			List<String> names = AppLauncher.texts(shares.getWindow().getDecorView());
			GridView grid = (GridView) ((ViewGroup) ((ViewGroup) shares.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
			grid.performItemClick(null, names.indexOf(reader.getString(R.string.readMenuShareFacebook)), 0);
			AppLauncher.idle(1000);
			Intent shared = shadowOf(reader).getNextStartedActivity();
			assertEquals(share, shared == null ? null : shared.getComponent());

			PowerManager.WakeLock bright = ShadowPowerManager.getLatestWakeLock();
			assertTrue(bright.isHeld());
			controller.pause();
			AppLauncher.idle(1000);
			assertFalse(bright.isHeld());
		} finally {
			server.stop();
			// The app's start read the manifest's vertype 0; the other cases run on the default 1.
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putInt("vertype", 1);
			VersionType.initVerType(app);
		}
	}

	@Test
	public void missingMangaClosesReader() {
		AppLauncher.grantStorage();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLocalReader.class);
		intent.putExtra("path", new File(tmp.getRoot(), "gone").getPath());
		intent.putExtra("chapter", "");
		ActivityLocalReader reader = Robolectric.buildActivity(ActivityLocalReader.class, intent).setup().get();
		assertTrue(reader.isFinishing());
	}
}
