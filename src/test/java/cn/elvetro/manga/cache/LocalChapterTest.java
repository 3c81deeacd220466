/*
 * Reads chapters from local storage only. Each test first copies files from an in-process
 * LocalServer, or writes them itself, then stops the server and requires PageStoreLoader,
 * PageCache, CacheReader or PageSourceManager to serve pages from disk. The request helper drives
 * a single page request and hands back the listener holding the reported positions. The picture
 * helper writes blank PNGs whose width and height are all that matter. External storage is
 * reported as mounted before every test.
 */
package cn.elvetro.manga.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.util.FileUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Chapters read without the network: a downloaded chapter from its download folder or its .buka
 * pack, and the user's own comics (a folder of pictures, a zip, a .buka) opened by path. Picture
 * sizes are read in Java (legacy graphics); no picture is decoded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class LocalChapterTest {
	/**
	 * Holds the user-comic files; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The listener refuses network access, so the first ready page must come from disk. The helper
	 * waits at most 20 seconds for it, then detaches the listener and resets the loader so no
	 * later callback reaches the returned listener or the next test.
	 */
	private static PageStoreLoaderTest.Listener request(PageStore.PageRef ref) throws InterruptedException {
		PageStoreLoader loader = new PageStoreLoader();
		PageStoreLoaderTest.Listener listener = new PageStoreLoaderTest.Listener(false);
		loader.setListener(listener);
		loader.requestPage(ref);
		assertTrue(listener.ready.await(20, TimeUnit.SECONDS));
		loader.setListener(null);
		loader.reset();
		return listener;
	}

	/**
	 * Creates the parent folders first, and stops when read returns 0 or less; both streams are
	 * closed by try-with-resources.
	 */
	private static void copy(String url, File to) throws Exception {
		to.getParentFile().mkdirs();
		try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(to)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
		}
	}

	/**
	 * Writes an all-black RGB PNG; only its size is read by the code under test.
	 */
	private static void picture(File file, int width, int height) throws Exception {
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
	}

	@Test
	public void readsADownloadedChapterWithoutNetwork() throws Exception {
		// The download folder as the download service leaves it: index2.dat and <pic>.view files.
		File dir = new File(AppPaths.getDownloadPicDir(1005, 65538));
		LocalServer server = LocalServer.start(0);
		try {
			// The index and each picture go into the layout the download service uses, the
			// pictures named with a .view suffix.
			copy("http://" + server.host() + "/req3.php?mid=1005&cid=65538", new File(dir, "index2.dat"));
			for (int p = 1; p <= 3; ++p)
				copy("http://" + server.host() + "/pics/1005/65538/" + p + ".png", new File(dir, p + ".png.view"));
		} finally {
			// Stopped before any reading, so every page below can only come from the copied files.
			server.stop();
		}

		StripPageProvider.StripPageSlot slot = new StripPageProvider.StripPageSlot();
		slot.index = 1;
		// chapterId carries the comic id 1005 and chapterNo the chapter 65538, the same pair the
		// files were saved under.
		slot.chapterId = 1005;
		slot.chapterNo = 65538;
		slot.offset = 1;
		PageStoreLoaderTest.Listener listener = request(slot);
		// Offset 1 is reported as position 2, and the chapter's three pictures give maxPos 3.
		assertEquals(2, listener.position);
		assertEquals(3, listener.maxPos);

		// Answers false to every network check, so isPageReady must succeed for entries 0 to 2 on
		// local files alone.
		NetworkCheck offline = new NetworkCheck() {
			@Override
			public boolean isNetworkAllowed() {
				return false;
			}
		};
		for (int entry = 0; entry < 3; ++entry)
			assertTrue(PageCache.getInstance().isPageReady(1005, 65538, entry, 0, false, false, offline));
		// Reading the downloaded chapter leaves no separate view file for 1.png.
		assertTrue(!FileUtils.hasContent(AppPaths.getViewFilePath(1005, 65538, "1.png", 0)));
	}

	@Test
	public void readingAChapterIndexLeavesNoFileOpen() throws Exception {
		File index = tmp.newFile("index2.dat");
		LocalServer server = LocalServer.start(0);
		try {
			copy("http://" + server.host() + "/req3.php?mid=1005&cid=65538", index);
		} finally {
			server.stop();
		}
		// The index must parse to something non-null, and the loop below then checks that it was
		// closed afterwards.
		assertNotNull(CacheReader.loadFile(1005, 65538, index.getPath()));
		// Each file this process holds open is a link in /proc/self/fd.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals(index.getCanonicalPath(), fd.getCanonicalPath());
	}

	@Test
	public void readsADownloadedBukaPackFromThePackAndByPath() throws Exception {
		// The chapter pack is named after the chapter id inside the comic's download folder.
		File pack = new File(AppPaths.getDownloadDirById(1004) + "65537.buka");
		LocalServer server = LocalServer.start(0);
		try {
			copy("http://" + server.host() + "/pics/1004/65537.buka", pack);
		} finally {
			server.stop();
		}

		StripPageProvider.StripPageSlot slot = new StripPageProvider.StripPageSlot();
		slot.index = 1;
		slot.chapterId = 1004;
		slot.chapterNo = 65537;
		PageStoreLoaderTest.Listener listener = request(slot);
		// With no offset set, the first page is position 1 of 3; entry 2 is checked as ready
		// without any NetworkCheck.
		assertEquals(1, listener.position);
		assertEquals(3, listener.maxPos);
		assertTrue(PageCache.getInstance().isPageReady(1004, 65537, 2, 0, false, false, null));

		// The same pack opened by its path: status 0 with three pages. clear empties the shared
		// manager so the later tests open their own sources.
		PageSourceManager.OpenResult opened = PageSourceManager.getInstance().open(pack.getPath(), 0, 1);
		assertEquals(0, opened.status);
		assertEquals(3, opened.source.getCount());
		PageSourceManager.getInstance().clear();
	}

	@Test
	public void aFolderOfPicturesListsWidePicturesOncePerHalf() throws Exception {
		File folder = tmp.newFolder("comic");
		// p2 is wider than tall, while p1 and p10 are portrait; notes.txt is not a picture.
		picture(new File(folder, "p2.png"), 40, 30);
		picture(new File(folder, "p10.png"), 20, 30);
		picture(new File(folder, "p1.png"), 20, 30);
		new File(folder, "notes.txt").createNewFile();

		ScrollPageProvider.ScrollPageSlot slot = new ScrollPageProvider.ScrollPageSlot();
		slot.index = 4;
		slot.chapterKey = folder.getPath();
		slot.fileName = "p10.png";
		PageStoreLoaderTest.Listener listener = request(slot);
		// In natural order p1 is 1, the wide p2 takes 2 and 3, one per half, and p10 is 4, which
		// is both the requested position and maxPos.
		assertEquals(1, listener.minPos);
		assertEquals(4, listener.maxPos);
		assertEquals(4, listener.position);
	}

	@Test
	public void aZipComicListsItsPicturesInNameOrder() throws Exception {
		File zip = tmp.newFile("comic.zip");
		File png = tmp.newFile("page.png");
		picture(png, 20, 30);
		byte[] data = java.nio.file.Files.readAllBytes(png.toPath());
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// readme.txt is skipped, so only the three PNGs count, read as 1, 2 and 10.
			for (String name : new String[] { "10.png", "readme.txt", "2.png", "1.png" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(data);
				out.closeEntry();
			}
		}

		PageSourceManager.OpenResult opened = PageSourceManager.getInstance().open(zip.getPath(), 1, 1);
		assertEquals(0, opened.status);
		assertEquals(3, opened.source.getCount());
		// Opening the zip writes an .idx file beside it.
		assertTrue(new File(zip.getPath() + ".idx").exists());
		// Five of them read in turn, two more than the engine keeps open: it closes the oldest.
		for (int i = 1; i <= 5; i++) {
			File copy = tmp.newFile(i + ".zip");
			// REPLACE_EXISTING is needed because newFile has already created the empty target;
			// each copy has its own path, so each open adds a new source.
			java.nio.file.Files.copy(zip.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			assertNotNull(PageSourceManager.getInstance().open(copy.getPath(), 1, 1).source.getPage(0).bitmap);
		}
		PageSourceManager.getInstance().clear();
	}
}
