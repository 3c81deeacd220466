package cn.elvetro.manga.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import cn.elvetro.manga.cache.ComicPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Opening a local manga: which folder and entry the engine's local store is asked for, and a
 * missing manga closing the reader.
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
