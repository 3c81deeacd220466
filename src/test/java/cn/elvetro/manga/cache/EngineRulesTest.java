/*
 * Checks the small rules the page engine depends on, each test building its own inputs under
 * Robolectric with a plain Application and sharing no state with the others. The caches are
 * bounded and matched by key parts, PageSpanMap turns a global position into a chapter and an
 * offset, and a folder's archives and a chapter's page names come out in a fixed order. RangeList
 * merges clip bands only where they overlap.
 */
package cn.elvetro.manga.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.elvetro.manga.util.IntPoint;
import cn.elvetro.manga.util.SharedMemoryFile;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules the page engine rests on: its caches' lookups and evictions, the position map of
 * PageSpanMap as chapters are added before and after, the order of a folder's archives (which
 * one comes next) and the natural order of page names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EngineRulesTest {

	/**
	 * Sets only the three fields the cache key is compared on; lastIndex is matched by the third
	 * argument of ChapterIndexKey.
	 */
	private static ChapterIndex index(int comic, int chapter, int version) {
		ChapterIndex index = new ChapterIndex();
		index.comicId = comic;
		index.chapterId = chapter;
		index.lastIndex = version;
		return index;
	}

	@Test
	public void chapterIndexCacheIsKeyedByComicChapterAndVersionAndDropsTheOldest() {
		// Capacity 2, so the third put below must push one entry out.
		ItemCache cache = new ItemCache(2);
		ChapterIndex a = index(7, 65537, 1);
		cache.put(a);
		cache.put(index(7, 65538, 1));
		assertSame(a, cache.get(new ChapterIndexKey(7, 65537, 1)));
		// Same comic and chapter but version 2 misses, so the version is part of the key.
		assertNull(cache.get(new ChapterIndexKey(7, 65537, 2)));

		// This third put overflows the capacity of 2: the first-stored entry, 65537, is the one
		// dropped, while the newest stays findable.
		cache.put(index(7, 65539, 1));
		assertNull(cache.get(new ChapterIndexKey(7, 65537, 1)));
		assertTrue(cache.get(new ChapterIndexKey(7, 65539, 1)) != null);
	}

	@Test
	public void chapterOrderCacheFindsByChapterId() {
		OrderCache cache = new OrderCache(5);
		ChapterOrder order = new ChapterOrder();
		order.chapterId = 42;
		cache.put(order);
		// Only the chapter id identifies an order, so 42 hits and 43 misses.
		assertSame(order, cache.get(new OrderKey(42)));
		assertNull(cache.get(new OrderKey(43)));
	}

	@Test
	public void extractedEntriesAreFoundByAnEqualName() throws Exception {
		StreamCache cache = new StreamCache(3);
		StreamEntry entry = new StreamEntry();
		entry.key = "001.jpg";
		entry.stream = new SharedMemoryFile(null, 16);
		cache.put(entry);
		// A separately built String of equal text still finds the entry, so lookup goes by
		// equality of names, not by the same instance.
		assertSame(entry, cache.get(new String("001.jpg")));
		assertNull(cache.get("002.jpg"));
	}

	@Test
	public void positionsMapToChaptersAddedOnEitherSide() {
		PageSpanMap<Integer> map = new PageSpanMap<Integer>();
		// Each span's place comes from its first argument, whichever method adds it: 65538 covers
		// 1..20, 65539 covers 21..35 and 65537 covers -9..0.
		map.addLast(1, 65538, 20, 3);
		map.addFirst(21, 65539, 15, 3);
		map.addLast(-9, 65537, 10, 2);

		// Position 27 falls in the span starting at 21, giving offset 27 - 21 = 6 and that span's
		// length 15.
		PageSpanMap<Integer>.Span span = map.findAt(27);
		assertEquals(Integer.valueOf(65539), span.value);
		assertEquals(6, span.offset);
		assertEquals(15, span.length);

		span = map.findAt(-9);
		assertEquals(Integer.valueOf(65537), span.value);
		assertEquals(0, span.offset);
		assertEquals(2, span.version);

		// The last covered position is 21 + 15 - 1 = 35, so 36 lies past every span.
		assertNull(map.findAt(36));
		assertEquals(21, map.indexOf(65539));
		// A value never added yields Integer.MAX_VALUE - 1 rather than an exception.
		assertEquals(Integer.MAX_VALUE - 1, map.indexOf(65540));
	}

	@Test
	public void archivesOfAFolderSortVolumesFirstThenChaptersByNumber() throws Exception {
		java.io.File dir = java.nio.file.Files.createTempDirectory("comics").toFile();
		// notes.txt is not an archive and must be left out; .rar and .zip are both listed.
		for (String name : new String[] { "第10话.zip", "extra.zip", "第2话.rar", "Vol.03.zip", "notes.txt" })
			new java.io.File(dir, name).createNewFile();
		// The volume comes first, then 第2话 before 第10话 by the number rather than by text, and the
		// name with no number comes last.
		assertEquals(Arrays.asList("Vol.03.zip", "第2话.rar", "第10话.zip", "extra.zip"),
				Arrays.asList(PathUtils.listArchives(dir.getPath())));
	}

	@Test
	public void pageNamesSortInNaturalOrder() {
		// cover.jpg sorts first, and P2 lands between p1 and p10, so case is ignored and digit
		// runs compare as numbers.
		String[] names = { "p10.jpg", "P2.jpg", "p1.jpg", "cover.jpg" };
		Arrays.sort(names, new NameComparator());
		assertEquals(Arrays.asList("cover.jpg", "p1.jpg", "P2.jpg", "p10.jpg"), Arrays.asList(names));
	}

	@Test
	public void clipBandsMergeOnlyWhereTheyOverlap() {
		RangeList ranges = new RangeList();
		ranges.addRange(300, 400);
		ranges.addRange(100, 200);
		ranges.addRange(350, 500);
		// 300..400 and 350..500 overlap and merge into 300..500, while 100..200 stays separate;
		// the result is in start order despite the insertion order, and a shift of 0 leaves the
		// bounds unchanged.
		IntPoint[] pieces = ranges.getShiftedRanges(0);
		assertEquals(2, pieces.length);
		assertEquals(100, pieces[0].x);
		assertEquals(200, pieces[0].y);
		assertEquals(300, pieces[1].x);
		assertEquals(500, pieces[1].y);
	}
}
