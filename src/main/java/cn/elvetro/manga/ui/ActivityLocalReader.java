package cn.elvetro.manga.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import cn.elvetro.manga.cache.ComicPager;
import cn.elvetro.manga.cache.PageStoreLoader;
import cn.elvetro.manga.cache.PageStore;
import cn.elvetro.manga.cache.PathUtils;
import cn.elvetro.manga.logic.ModeResolver;
import cn.elvetro.manga.logic.ReaderListeners;
import cn.elvetro.manga.logic.SettingsPrefs;

/**
 * Reads a manga kept on this device: a folder of pictures, a folder of chapters, or a zip, rar or
 * .buka file. The pages come from the engine's local store (type 3) and show in ViewBukaReader,
 * read as a strip until the menu picks another read mode.
 */
public class ActivityLocalReader extends BukaBaseActivity implements PageEvents.PageEventListener, ReaderListeners.PageListener {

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
	private PageStoreLoader loader;
	private int pageCount;
	private ViewLocalReaderMenu menu;
	private ViewRegionTips2 regionTips;
	private ComicPager.PagerRequest request;
	private int readMode = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_local_reader);
		readerView = (ViewBukaReader) findViewById(R.id.viewBukaReader);
		pageText = (TextView) findViewById(R.id.readPage);
		menu = (ViewLocalReaderMenu) findViewById(R.id.localReaderMenu);
		menu.setICommandListener(this);
		regionTips = (ViewRegionTips2) findViewById(R.id.viewRegionTips);
		readerView.setReaderCallback(this);

		request = buildRequest(getIntent().getStringExtra("path"), getIntent().getStringExtra("chapter"));
		if (request == null) {
			Toast.makeText(this, R.string.localFileMissing, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// The menu's top bar, its button back out of the reader, names what is read.
		menu.setMangaInfo(new File(request.path, request.entryName).getName());
		// A turn of the screen makes the reader anew: it keeps the mode it read in and the page.
		if (savedInstanceState != null) {
			readMode = savedInstanceState.getInt("readmode", readMode);
			request.entryName = savedInstanceState.getString("entry", request.entryName);
			request.index2 = savedInstanceState.getInt("page");
			request.extraPath = null;
		}
		reload();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("readmode", readMode);
		outState.putString("entry", request.entryName);
		outState.putInt("page", request.index2);
	}

	/**
	 * Reads the request in readMode as the online reader reloads a chapter: 90 and 91 resolve to
	 * the saved portrait and landscape modes, the screen turns as the mode reads, and a new loader
	 * opens the archives for the view the mode shows.
	 */
	private void reload() {
		readMode = ModeResolver.resolveType(readMode, this, 0);
		boolean portrait = readMode == 3 || readMode == 5 || readMode == 6 || readMode == 9;
		setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		menu.setItemText(203, portrait ? R.string.readMenuRotateLand : R.string.readMenuRotatePort);
		updateRegionButton();
		if (loader != null) {
			loader.reset();
		}
		loader = new PageStoreLoader();
		loader.setListener(new LocalPageListener());
		readerView.setElveTroImageLoader(loader);
		readerView.setReadModeAndReset(readMode, true);
		// A strip stacks a spread's two halves (vert 2); the other views take it whole (vert 1),
		// which MangaViewPager cuts into two pages.
		loader.putOption("vert", readerView.getCurrentReaderView() instanceof PagerReaderView ? "2" : "1");
		loader.requestPage(request);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 100) {
			if (data != null) {
				readMode = data.getIntExtra("newreadmode", readMode);
			}
			reload();
		}
	}

	/**
	 * The menu's commands, as the online reader's onPageChanged takes the same ids.
	 */
	@Override
	public void onPageChanged(int command) {
		switch (command) {
			case 100:
				finish();
				break;
			case 101:
				toggleRegionMode();
				break;
			case 202:
				ViewBrightnessControl.showBrightnessDialog(this).show();
				break;
			case 203:
				boolean portrait = getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				SettingsPrefs.getInstance().setDefReadMode(this, portrait ? "3" : "2");
				readMode = portrait ? 91 : 90;
				reload();
				break;
			case 204:
				startActivityForResult(new Intent(this, ActivitySettingRead.class).putExtra("readmode", readMode), 2);
				break;
		}
	}

	/**
	 * The page the menu's seek bar is let go at, within the archive being read.
	 */
	@Override
	public void onPageSelected(int index) {
		request.index2 = index;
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
			loader.reset();
			loader = null;
		}
		if (readerView != null) {
			readerView.release();
			readerView = null;
		}
		super.onDestroy();
	}

	private class LocalPageListener implements PageStoreLoader.PageListener {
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
					readerView.updatePageProgress(minPos, maxPos);
					readerView.setCurrentPage(position);
					readerView.flushPendingPage();
					onPageCount(position);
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
		menu.setPageCount(pageCount);
		menu.setPage(number - 1);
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

	/**
	 * As the online reader's: in portrait the regions turn over and their help shows; the
	 * regions then show over the page.
	 */
	private void toggleRegionMode() {
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			boolean regionPort = !SettingsPrefs.getInstance().isRegionPotr(this);
			SettingsPrefs.getInstance().setRegionPotr(this, regionPort);
			updateRegionButton();
			ActivityBukaReader.showRegionHelp(this, regionPort);
		}
		regionTips.show();
	}

	/**
	 * The regions a tap resolves by and the region button's text: in portrait as the saved
	 * choice, in landscape the double-page modes' own.
	 */
	private void updateRegionButton() {
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			boolean regionPort = SettingsPrefs.getInstance().isRegionPotr(this);
			regionTips.setType(regionPort ? 1 : 2);
			menu.setRegionBtn(regionPort ? R.string.readMenuRegion : R.string.readMenuRegion2);
		} else {
			regionTips.setType(readMode == 7 || readMode == 8 ? 3 : 0);
			menu.setRegionBtn(R.string.readMenuRegionTips);
		}
	}

	@Override
	public boolean canSwipe(int x, int y) {
		// The menu takes a tap while it shows; else the tap's region shows it or turns the page.
		if (menu.isMenuVisible()) {
			return true;
		}
		int n = regionTips.resolveTipType(x, y);
		if (n == ViewRegionTips2.TIP_NORMAL) {
			menu.showMenu();
		} else if (n == ViewRegionTips2.TIP_HIDDEN) {
			readerView.pagePrevious();
		} else if (n == ViewRegionTips2.TIP_PRIMARY) {
			readerView.pageNext();
		}
		return true;
	}

	/**
	 * The page within the archive being read, over that archive's pages (the window onPageReady
	 * answers may hold the next archive too). It becomes the request, so a reload reads on there.
	 */
	@Override
	public void onPageCount(int page) {
		ComicPager.PagerRequest entry = (ComicPager.PagerRequest) loader.getPageSource(page);
		if (entry != null) {
			request = entry;
			pageCount = entry.offset;
			showPage(entry.index2 + 1);
		}
	}

	@Override
	public void onSlotChanged(int readMode) {
	}
}
