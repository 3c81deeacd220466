package cn.elvetro.manga.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import cn.elvetro.manga.cache.ComicPager;
import cn.elvetro.manga.cache.PageLoader2;
import cn.elvetro.manga.cache.PageStore;
import cn.elvetro.manga.cache.PathUtils;

/**
 * Reads a manga kept on this device: a folder of pictures, a folder of chapters, or a zip, rar or
 * .buka file. The pages come from the engine's local store (type 3) and show in ViewBukaReader,
 * read as a strip.
 */
public class ActivityLocalReader extends BukaBaseActivity implements PageEvents.PageEventListener {

	/**
	 * @param path        a manga folder or a chapter file
	 * @param chapterName the chapter within the folder to open; empty for the first one
	 */
	public static void openLocalManga(Context context, String path, String chapterName) {
		Intent intent = new Intent(context, ActivityLocalReader.class);
		intent.putExtra("path", path);
		intent.putExtra("chapter", chapterName);
		context.startActivity(intent);
	}

	private ViewBukaReader readerView;
	private TextView pageText;
	private PageLoader2 loader;
	private int pageCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_local_reader);
		readerView = (ViewBukaReader) findViewById(R.id.viewBukaReader);
		pageText = (TextView) findViewById(R.id.readPage);

		loader = new PageLoader2();
		loader.setListener(new LocalPageListener());
		readerView.setElveTroImageLoader(loader);
		readerView.setReaderCallback(this);
		readerView.setReadMode(0);

		ComicPager.PagerRequest request = buildRequest(getIntent().getStringExtra("path"),
				getIntent().getStringExtra("chapter"));
		if (request == null) {
			Toast.makeText(this, R.string.localFileMissing, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		loader.requestPage(request);
	}

	/**
	 * An archive opens by itself, a picture its folder; a folder opens the named chapter, else its
	 * first chapter when it holds chapters, else its own pictures.
	 */
	static ComicPager.PagerRequest buildRequest(String path, String chapterName) {
		if (TextUtils.isEmpty(path) || !new File(path).exists()) {
			return null;
		}
		File file = new File(path);
		ComicPager.PagerRequest request = new ComicPager.PagerRequest();
		request.index = 3;
		request.index2 = 0;
		if (file.isFile()) {
			request.path = file.getParent();
			request.entryName = file.getName();
			// A picture opens its folder at that picture.
			if (!PathUtils.archiveFilter().accept(file.getParentFile(), file.getName())) {
				request.entryName = "";
				request.extraPath = file.getName();
			}
		} else {
			request.path = path;
			String[] entries = PathUtils.listArchives(path);
			if (!TextUtils.isEmpty(chapterName)) {
				request.entryName = chapterName;
			} else if (entries != null && entries.length > 0) {
				request.entryName = entries[0];
			} else {
				request.entryName = "";
			}
		}
		return request;
	}

	@Override
	protected void onDestroy() {
		if (loader != null) {
			loader.setListener(null);
			loader.release();
			loader = null;
		}
		if (readerView != null) {
			readerView.release();
			readerView = null;
		}
		super.onDestroy();
	}

	private class LocalPageListener implements PageLoader2.PageListener {
		@Override
		public void onPageReady(PageStore.PageRef item, final int position, final int minPos, final int maxPos) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (readerView == null) {
						return;
					}
					if (maxPos < minPos) {
						Toast.makeText(ActivityLocalReader.this, R.string.localFileMissing, Toast.LENGTH_SHORT).show();
						return;
					}
					pageCount = maxPos - minPos + 1;
					readerView.updatePageProgress(minPos, maxPos);
					readerView.setCurrentPage(position);
					readerView.flushPendingPage();
					showPage(position - minPos + 1);
				}
			});
		}

		@Override
		public void onError(int pageIndex, int errorCode, String path) {
		}

		@Override
		public boolean isNetworkAllowed() {
			// Local pages never need the network.
			return false;
		}
	}

	private void showPage(int number) {
		pageText.setText(getString(R.string.localPageInfo, number, pageCount));
	}

	@Override
	public void onZoomChanged(int page, int clipPage, int clipCount, int chapter) {
	}

	@Override
	public void onRegionChanged(int readMode, int flags, int width, int height) {
	}

	@Override
	public void onPageFlip(int pageType, int arg) {
	}

	@Override
	public boolean canSwipe(int x, int y) {
		return false;
	}

	/**
	 * The page within the archive being read, over that archive's pages, as onPageReady counts.
	 */
	@Override
	public void onPageCount(int page) {
		ComicPager.PagerRequest entry = (ComicPager.PagerRequest) loader.getPageSource(page);
		if (entry != null) {
			pageCount = entry.offset;
			showPage(entry.index2 + 1);
		}
	}

	@Override
	public void onSlotChanged(int readMode) {
	}
}
