/*
 * Deletes cached files in the background, running each clear as a ClearTask on BaseAsyncTask.
 * clearCache starts a new task only when none is pending or running, and with forceClean set it
 * also requires isClearDue, which compares the stored last-clean date with today. A task ages out
 * files older than seven days in three directories, prunes per-book chapter directories under the
 * dot-cache directory using the reading history, and deletes the temp directory. On the clearAll
 * false path it also clears Fresco's disk caches and two more directories, and every run stores
 * today's date when it finishes. attach must come first, since the history read, the toast and the
 * saved date all use appContext.
 */
package cn.elvetro.manga.service;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.Toast;

import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CacheCleaner implements DownloadContracts.StateListener {
	private ClearTask clearTask;
	private Context appContext;
	
	private class ClearTask extends BaseAsyncTask {
		private boolean clearAll = false;
		public ClearTask(boolean all) {
			super();
			this.clearAll = all;
		}

		protected Void runClear(Void... params) {
			// removeOnly always ends as the opposite of clearAll and is passed on as removeQuick.
			// With clearAll false, every candidate chapter directory is deleted and the three
			// steps after the early return also run. With clearAll true, chapter directories are
			// filtered by history and age and those steps are skipped.
			boolean removeOnly = true;
			if (!this.clearAll) {
				removeOnly = true;
			} else {
				removeOnly = false;
			}
			clearSettingsCache();
			clearChapterCache(removeOnly);
			clearPreviewCache();
			clearPictureCache();
			clearThumbnails();
			if (!removeOnly) {
				return null;
			}
			clearImageCaches();
			clearDownloadTemp();
			deleteFolder();
			return null;
		}

		protected void onClearFinished(Void result) {
			super.onPostExecute(result);
			if (!this.clearAll) {
				Toast.makeText(appContext, appContext.getString(R.string.clearCacheDone), Toast.LENGTH_SHORT).show();
			}
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date();
			String strDate = formatter.format(date).toString();
			SettingsPrefs.getInstance().setLastCleanCache(appContext, strDate);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runClear((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onClearFinished((Void) result);
		}
	}

	/**
	 * Age is counted in whole days by integer division, so a file modified 6 days 23 hours ago has
	 * ageDays 6 and survives a threshold of 7. A null or missing file is ignored, and a failed
	 * delete is not reported.
	 */
	private void deleteIfOlder(File file, int daysThreshold) {
		if (file == null)
			return;
		if (file.exists()) {
			long age = System.currentTimeMillis() - file.lastModified();
			long ageDays = age / (1000 * 60 * 60 * 24);
			if (ageDays >= daysThreshold) {
				file.delete();
			}
		}
	}

	/**
	 * Only the immediate files of a directory are aged out and subdirectories are left alone. A
	 * path naming a plain file is aged as that single file.
	 */
	private void clearOldFiles(String rootPath, int daysThreshold) {
		if (TextUtils.isEmpty(rootPath)) {
			return;
		}

		File root = new File(rootPath);
		if (!root.exists()) {
			return;
		}

		if (root.isFile()) {
			deleteIfOlder(root, daysThreshold);
			return;
		}

		if (root.isDirectory()) {
			File[] files = root.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isFile()) {
						deleteIfOlder(file, daysThreshold);
					}
				}
			}

			// 删除空目录
			files = root.listFiles();
			// The directory is listed again because the first listing still names the files just
			// deleted; a null listing also counts as empty.
			if (files == null || files.length == 0) {
				root.delete();
			}
		}
	}

	/**
	 * Only subdirectories whose name parses to 0 or to a number above 65535 are candidates; a
	 * non-numeric name stays at -1 and is kept. latestChapter is 0 when the history has no entry
	 * for the book.
	 */
	private void clearStaleDirs(String bookDir, int latestChapter, boolean removeQuick) {
		File file = new File(bookDir);
		if (!file.exists())
			return;

		if (!file.isDirectory())
			return;

		File[] files = file.listFiles();
		if (files == null)
			return;

		for (int i = 0; i < files.length; ++i) {
			if (!(files[i] != null && files[i].isDirectory()))
				continue;
			int delChapter = -1;
			try {
				delChapter = Integer.valueOf(files[i].getName());
			} catch (NumberFormatException e) {
			}
			if (delChapter > 65535 || delChapter == 0) {
				boolean canDel = false;
				// The do/while(false) is a breakable block in which the first rule that fires sets
				// canDel. A candidate is kept only when removeQuick is false, latestChapter is
				// known and equals this directory, its upper 16 bits are not 3, and it was
				// modified less than 10 days ago. Example: a latest chapter of 0x30001 has upper
				// half 3, so it is deleted even though it matches.
				do {
					if (removeQuick) {
						canDel = true;
						break;
					}

					if (latestChapter == 0) {
						canDel = true;
						break;
					}

					if (latestChapter != delChapter) {
						canDel = true;
						break;
					}

					if (((delChapter >> 16) & 0xFFFF) == 3) {
						canDel = true;
						break;
					}

					long age = System.currentTimeMillis() - files[i].lastModified();
					long ageDays = age / (1000 * 60 * 60 * 24);
					if (ageDays >= 10) {
						canDel = true;
						break;
					}
				} while (false);

				if (canDel) {
					FileUtils.deleteTreeChecked(files[i]);
				}
			}
		}
	}

	/**
	 * Each child directory of the dot-cache directory with a positive numeric name is treated as a
	 * book id. Its chapter directories are pruned, then the book directory is removed if it is
	 * empty or if its only remaining entry is chaporder.dat.
	 */
	private void clearChapterCache(boolean removeQuick) {
		String path = AppPaths.getDotCacheDir();
		File file = new File(path);
		if (!file.exists())
			return;

		if (!file.isDirectory())
			return;

		File[] files = file.listFiles();
		if (files == null)
			return;

		SparseIntArray historyMap = readChapterCounts();
		for (int i = 0; i < files.length; ++i) {
			if (!(files[i] != null && files[i].isDirectory()))
				continue;
			int bookId = -1;
			try {
				bookId = Integer.valueOf(files[i].getName());
			} catch (NumberFormatException e) {
			}
			if (bookId <= 0)
				continue;

			// SparseIntArray.get gives 0 for a book with no history, and clearStaleDirs then
			// deletes all of that book's candidates.
			int lastId = historyMap.get(bookId);
			clearStaleDirs(files[i].getPath(), lastId, removeQuick);

			// 删除空目录
			File[] files2 = files[i].listFiles();
			if (files2 == null || files2.length == 0) {
				files[i].delete();
			} else {
				if (files2.length == 1) {
					if (files2[0].getName().equals("chaporder.dat")) {
						files2[0].delete();
						files[i].delete();
					}
				}
			}
		}
	}

	/**
	 * Both dates are parsed from yyyy-MM-dd text, so both fall on local midnight and the gap is
	 * whole days. Only a gap above one day counts: a last clean yesterday gives exactly 86400000
	 * ms and returns false. An empty or unparsable stored date throws ParseException and also
	 * returns false.
	 */
	private boolean isClearDue() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String lastClean = SettingsPrefs.getInstance().getLastCleanCache(appContext);
		Date today = new Date();
		String strToday = formatter.format(today).toString();
		try {
			Date lastDay = formatter.parse(lastClean);
			Date currDay = formatter.parse(strToday);
			long diffTime = currDay.getTime() - lastDay.getTime();
			if (diffTime > 1000 * 3600 * 24) {
				return true;
			}
		} catch (ParseException e) {
		}

		return false;
	}

	private void clearSettingsCache() {
		String path = AppPaths.getVideoDir();
		clearOldFiles(path, 7);
	}

	/**
	 * Maps manga id to latest chapter id for history rows with a positive chapter. If init fails
	 * the map is empty, and release runs only after a successful init.
	 */
	private SparseIntArray readChapterCounts() {
		MangaHistoryTable db = new MangaHistoryTable();
		SparseIntArray reader = new SparseIntArray();
		if (db.init(appContext)) {
			MangaHistoryTable.HistoryItem[] items = db.queryAll();
			if (items != null) {
				for (MangaHistoryTable.HistoryItem item : items) {
					if (item.latestChapterId > 0) {
						reader.put(item.mangaId, item.latestChapterId);
					}
				}
			}
			db.release();
		}
		return reader;
	}

	private void clearImageCaches() {
		Fresco.getImagePipeline().clearDiskCaches();
	}

	private void clearDownloadTemp() {
		String pathString = AppPaths.getHiddenLogoDir();
		FileUtils.deletePath(pathString);
	}
	
	private void clearThumbnails() {
		String path = AppPaths.getTempDir();
		FileUtils.deletePath(path);
	}

	private void clearPreviewCache() {
		String path = AppPaths.getAppsDir();
		clearOldFiles(path, 7);
	}
	
	private void clearPictureCache(){
		String path = AppPaths.getUpliveDir();
		clearOldFiles(path, 7);
	}

	private void deleteFolder() {
		String path = AppPaths.getThumbDir();
		FileUtils.deleteTreeQuietly(path);
	}

	public void attach(Context ctx) {
		appContext = ctx.getApplicationContext();
	}

	/**
	 * forceClean becomes clearAll for the new task and also makes the run depend on isClearDue.
	 * Past the isRunning check any earlier task has already finished, so cancel only drops it.
	 */
	@Override
	public void clearCache(boolean forceClean) {
		if (isRunning()) {
			return;
		}

		// 距离上次清理时间小于1天，返回
		if (forceClean && !isClearDue()) {
			return;
		}

		if (clearTask != null) {
			clearTask.cancel(true);
		}

		clearTask = new ClearTask(forceClean);
		clearTask.executeTask(new Void[0]);
	}

	/**
	 * A PENDING task counts as running too, so a task that has been created but has not yet
	 * started still blocks a new one.
	 */
	public boolean isRunning() {
		return (clearTask != null)
				&& clearTask.getStatus() != AsyncTask.Status.FINISHED;
	}

}
