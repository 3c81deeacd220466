package cn.elvetro.manga.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.elvetro.manga.cache.PageLoader2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The read modes pick the reader's view type: strip (1), flip (2), vertical clip (3), two pages
 * (4); and chapter ids order by kind, then number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReaderViewTypeTest {

	private int typeFor(ViewBukaReader reader, int mode) {
		reader.setReadMode(mode);
		return reader.getCurrentReaderView().getCurrentIndex();
	}

	@Test
	public void readModesPickViewTypes() {
		ViewBukaReader reader = new ViewBukaReader(RuntimeEnvironment.getApplication());
		reader.setElveTroImageLoader(new PageLoader2());
		assertEquals(1, typeFor(reader, 0));
		assertTrue(reader.getCurrentReaderView() instanceof PagerReaderView);
		assertEquals(3, typeFor(reader, 1));
		assertTrue(reader.getCurrentReaderView() instanceof ClipMangaSwitcher);
		assertEquals(2, typeFor(reader, 3));
		assertTrue(reader.getCurrentReaderView() instanceof MangaViewPager);
		assertEquals(2, typeFor(reader, 6));
		assertEquals(4, typeFor(reader, 7));
		assertTrue(reader.getCurrentReaderView() instanceof ImageReaderView);
		assertEquals(4, typeFor(reader, 8));
		assertEquals(1, typeFor(reader, 9));
		assertEquals(1, typeFor(reader, 92));
	}

	@Test
	public void chapterIdsOrderByKindThenNumber() {
		int hua3 = 1 << 16 | 3;
		int hua12 = 1 << 16 | 12;
		int juan1 = 2 << 16 | 1;
		assertTrue(UnitFormatter.compareEncoded(hua3, hua12) < 0);
		assertTrue(UnitFormatter.compareEncoded(hua12, juan1) < 0);
		assertTrue(UnitFormatter.compareEncoded(juan1, hua3) > 0);
		assertEquals(0, UnitFormatter.compareEncoded(hua12, hua12));
	}
}
