package cn.elvetro.manga.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.MangaDetail;
import cn.elvetro.manga.logic.ReaderTypes;
import cn.elvetro.manga.md.model.ReadState;
import cn.elvetro.manga.ui.AppLauncher;
import cn.elvetro.manga.util.FileUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import localserver.LocalServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A chapter read online as the reader asks for it, once its index is at hand (here as the download
 * service leaves it; the client's own path for storing a fetched index is a hidden string, left
 * blank): PageStoreLoader fetches the pages from the picture host of the server replacement and goes
 * on into the next chapter of the comic's chapter list (func_getdetail); a paid chapter not yet
 * bought asks the reader for payment.
 */
@RunWith(RobolectricTestRunner.class)
public class PageStoreLoaderTest {
	private LocalServer server;

	/** Records the first page ready; LocalChapterTest uses it too. */
	static class Listener implements PageStoreLoader.PageListener {
		final CountDownLatch ready = new CountDownLatch(1);
		final boolean network;
		int position, minPos, maxPos;

		Listener(boolean network) {
			this.network = network;
		}

		@Override
		public void onPageReady(PageStore.PageRef item, int position, int minPos, int maxPos) {
			this.position = position;
			this.minPos = minPos;
			this.maxPos = maxPos;
			ready.countDown();
		}

		@Override
		public void onError(int pageIndex, int errorCode, String path) {
		}

		@Override
		public boolean isNetworkAllowed() {
			return network;
		}
	}

	/** Takes the reader's load states as ActivityBukaReader does. */
	public static class Reader {
		ReadState posted;

		@Subscribe
		public void onEvent(ReadState state) {
			posted = state;
		}
	}

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = LocalServer.startForApp();
		for (int cid = 65537; cid <= 65538; ++cid) {
			AppLauncher.saveIndex(server, cid, AppPaths.getDownloadPicDir(1001, cid));
		}
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static StripPageProvider.StripPageSlot page(int mid, int cid, int page) {
		StripPageProvider.StripPageSlot slot = new StripPageProvider.StripPageSlot();
		slot.index = 1;
		slot.chapterId = mid;
		slot.chapterNo = cid;
		slot.offset = page;
		slot.version = 0;
		return slot;
	}

	@Test
	public void readsAChapterOnlineAndFetchesItsPages() throws Exception {
		PageStoreLoader loader = new PageStoreLoader();
		Listener listener = new Listener(true);
		loader.setListener(listener);
		loader.requestPage(page(1001, 65537, 2));
		assertTrue(listener.ready.await(20, TimeUnit.SECONDS));
		assertEquals(3, listener.position);
		assertEquals(1, listener.minPos);
		assertEquals(4, listener.maxPos);

		final int[] range = new int[2];
		final CountDownLatch extended = new CountDownLatch(1);
		ReaderTypes.PageCallback callback = new ReaderTypes.PageCallback() {
			@Override
			public void onPageLoaded(int index, int pageToLoad, Object loadParam, ReaderTypes.PageItem page, int progress) {
			}

			@Override
			public void onPageError(int first, int last) {
				range[0] = first;
				range[1] = last;
				extended.countDown();
			}
		};
		loader.updatePage(1, true, 4, callback);
		for (int p = 1; p <= 4; ++p) {
			String file = AppPaths.getViewFilePath(1001, 65537, p + ".png", 0);
			for (int i = 0; i < 200 && !FileUtils.hasContent(file); ++i)
				Thread.sleep(50);
			assertTrue(file, FileUtils.hasContent(file));
		}

		// Reading on past the last page brings in the next chapter (3 pages) after it.
		loader.updatePage(4, true, 2, callback);
		assertTrue(extended.await(20, TimeUnit.SECONDS));
		assertEquals(1, range[0]);
		assertEquals(7, range[1]);
		loader.setListener(null);
		loader.reset();
	}

	@Test
	public void paidChapterNotYetBoughtAsksTheReaderForPayment() throws Exception {
		int cid = 0;
		for (MangaDetail.Link link : new ApiClient().getMangaDetail(1001, 0, "", "", "").links) {
			if (link.price > 0) cid = link.chapterId;
		}
		// The index server's answer for it, kept where the client keeps a fetched index.
		AppLauncher.saveIndex(server, cid, AppPaths.getCacheDirByIds(1001, cid, 0));
		Reader reader = new Reader();
		EventBus.getDefault().register(reader);
		assertNull(ChapterPageLoader.getInstance().getPage(1001, cid, 0, null));
		EventBus.getDefault().unregister(reader);
		// The state the reader shows its pay view for: the chapter and its price.
		assertEquals(2, reader.posted.index);
		assertEquals(cid, reader.posted.state);
		assertEquals(300, reader.posted.extras.getInt("price_buka"));
	}

	@Test
	public void anInsertWhoseDownloadFailedIsNotCachedAndIsFetchedOnceServed() throws Exception {
		// A chapter's index (the older plain index.dat) with one insert, a picture on the server; the
		// client's key for the inserts is a hidden string, left blank.
		File index = new File(AppPaths.getDownloadPicDir(1001, 65540), "index.dat");
		index.getParentFile().mkdirs();
		String insert = "{\"position\":1,\"url\":\"http://" + server.host() + "/pics/1001/65540/1.png\"}";
		Files.write(index.toPath(), ("{\"pics\":[\"1.png\"],\"\":[" + insert + "]}").getBytes(StandardCharsets.UTF_8));
		ChapterPageLoader.getInstance().clear();
		PageFileCache cache = PageFileCache.getInstance();

		// The server is down for the first try: nothing is cached, then it is fetched once served.
		int port = server.port();
		server.stop();
		assertNull(cache.getCachedFile(1001, 65540, 0, 0, false, null));
		assertNull(cache.getCachedFile(1001, 65540, 0, 0, true, null));
		server = LocalServer.start(port);
		File file = cache.getCachedFile(1001, 65540, 0, 0, false, null);
		assertTrue(file != null && FileUtils.hasContent(file.getPath()));
	}

	@Test
	public void aPageWithAReferrerIsFetchedFromAHostThatChecksIt() throws Exception {
		// A picture host that serves only requests coming from the comic's page.
		final String[] sent = new String[1];
		HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		host.createContext("/", ex -> {
			sent[0] = ex.getRequestHeaders().getFirst("Referer");
			byte[] body = "PNG picture".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders("http://comic.example/65541".equals(sent[0]) ? 200 : 403, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		host.start();
		try {
			ChapterIndex index = new ChapterIndex();
			index.parseText(1001, 65541, "{\"pics\":[\"1.png\"],\"urls\":[\"http://127.0.0.1:"
					+ host.getAddress().getPort() + "/1.png\"],\"refer\":[\"http://comic.example/65541\"]}");
			String dest = AppPaths.getViewFilePath(1001, 65541, "1.png", 0);
			assertEquals(0, PageSourceLoader.loadFromSources(1001, 65541, dest, index.pages[0], index.resourceBackups, null));
			assertEquals("http://comic.example/65541", sent[0]);
			assertTrue(FileUtils.hasContent(dest));
		} finally {
			host.stop(0);
		}
	}
}
