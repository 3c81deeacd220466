package cn.elvetro.manga.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;

import cn.elvetro.manga.cache.ComicPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Opening a local manga: which folder and entry the engine's local store is asked for, a folder,
 * a picture in it and a zip read page by page, and a missing manga closing the reader.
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
	 * Opens a comic as its list does, the screen laid out before the comic is open (as when
	 * opening takes a moment), and pages forward: the page numbers the reader shows.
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
		for (int i = 0; i < 6; i++) {
			AppLauncher.idle(400);
			if (!shown.contains(page.getText().toString())) {
				shown.add(page.getText().toString());
			}
			strip.pageNext();
		}
		return shown;
	}

	@Test
	public void aFolderAndAZipReadPageByPage() throws Exception {
		AppLauncher.grantStorage();
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
		File folder = tmp.newFolder("pictures");
		File zip = new File(tmp.newFolder("archives"), "第1话.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
				ZipOutputStream next = new ZipOutputStream(new FileOutputStream(new File(zip.getParent(), "第2话.zip")))) {
			for (int i = 1; i <= 4; i++) {
				Files.write(new File(folder, i + ".png").toPath(), picture.toByteArray());
				out.putNextEntry(new ZipEntry(i + ".png"));
				out.write(picture.toByteArray());
				if (i < 4) {
					next.putNextEntry(new ZipEntry(i + ".png"));
					next.write(picture.toByteArray());
				}
			}
		}
		// The strip's first page is the top one; the fourth ends the strip at the bottom.
		assertEquals(Arrays.asList("1/4", "2/4", "3/4"), pagesShown(folder.getPath()));
		// A picture opens its folder there.
		assertEquals(Arrays.asList("2/4", "3/4"), pagesShown(new File(folder, "2.png").getPath()));
		// The zip goes on into the next one beside it, each page counted within its own archive.
		assertEquals(Arrays.asList("1/4", "2/4", "3/4", "4/4", "1/3"), pagesShown(zip.getPath()));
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
