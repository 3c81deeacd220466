package cn.elvetro.manga.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import cn.elvetro.common.widget.MangaPageView;
import cn.elvetro.manga.cache.PageStoreLoader;
import cn.elvetro.manga.logic.ReaderEvents;
import cn.elvetro.manga.logic.ReaderTypes;
import cn.elvetro.manga.logic.ReaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The read modes pick the reader's view type: strip (1), flip (2), vertical clip (3), two pages
 * (4), the two-page and flip views going to the page asked for; and chapter ids order by kind,
 * then number.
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
		reader.setElveTroImageLoader(new PageStoreLoader());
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

	/** The gapless strip (mode 9), then the default strip (mode 0): the strip has its gap again. */
	@Test
	public void defaultStripAfterGaplessStripHasItsGap() throws Exception {
		ViewBukaReader reader = new ViewBukaReader(RuntimeEnvironment.getApplication());
		reader.setElveTroImageLoader(new PageStoreLoader());
		reader.setReadMode(9);
		reader.setReadMode(0);
		Field gap = MangaPageView.class.getDeclaredField("gap");
		gap.setAccessible(true);
		assertEquals(10, gap.getInt(reader.getCurrentReaderView()));
	}

	private ReaderTypes.PageCallback loaded;
	private final List<Integer> shown = new ArrayList<Integer>();

	/** Puts view on a screen with pages 0 to 20, keeping the page callback and the pages shown. */
	private void attach(ReaderView view) {
		Robolectric.buildActivity(Activity.class).setup().get().setContentView((View) view);
		view.setTransition(new PageStoreLoader() {
			@Override
			public void loadPage(int page, Object data, int priority, ReaderTypes.PageCallback callback) {
				loaded = callback;
			}
		});
		view.setEventCallback(new ReaderEvents() {
			public void onSwitchPage(int index) {}
			public void onPageRangeChanged(int begin, int end) {}
			public void onPageDownloaded(int index) {}
			public boolean onFlingRequest(int index, int offset) { return false; }
			public void onPageShown(int index) { shown.add(index); }
			public void onPageFailed(int index) {}
		});
		view.setPageRange(0, 20);
	}

	/** A wide page, 40x30, loaded as page; split in two halves when split is 1. */
	private void loadWide(int page, int split) {
		ReaderTypes.PageItem wide = new ReaderTypes.PageItem();
		wide.bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		wide.rect = new Rect(0, 0, 40, 30);
		loaded.onPageLoaded(0, page, null, wide, split);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Pages 10-11 show, and the next view holds only the wide page 12: going to page 13, two views
	 * on, shows 13.
	 */
	@Test
	public void twoPageViewGoesToThePageAskedFor() {
		ImageReaderView view = new ImageReaderView(RuntimeEnvironment.getApplication(), false);
		attach(view);
		view.showPage(10);
		loadWide(12, 0);
		view.showPage(13);
		assertEquals(Integer.valueOf(13), shown.get(shown.size() - 1));
	}

	/** In the flip view, page 2 is split in halves: from page 3, going back to page 1 shows 1. */
	@Test
	public void flipViewGoesBackToThePageAskedForPastASplitPage() {
		MangaViewPager view = new MangaViewPager(RuntimeEnvironment.getApplication(), false);
		attach(view);
		view.showPage(1);
		loadWide(2, 1);
		view.showPage(2);
		view.showPage(3);
		view.showPage(1);
		assertEquals(Integer.valueOf(1), shown.get(shown.size() - 1));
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
