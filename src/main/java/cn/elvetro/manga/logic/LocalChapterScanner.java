/*
 * Walks the chosen folders recursively and collects files named <chapter id> plus
 * MangaFile.bukaExt whose folder name parses to a positive manga id. It groups these files by
 * manga and reports each one to the listener as it is found. After the walk, scan inserts each
 * chapter the download table lacks and flushes once, then passes all groups to onScanFinished, on
 * the calling thread.
 */
package cn.elvetro.manga.logic;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Finds downloaded chapters in folders the user picked, laid out as the download folder is
 * (<mid>/<cid>.buka), and records each one the download table lacks as a finished download
 * (status 3) with its file path, so that the book library lists it.
 */
public class LocalChapterScanner {
	/**
	 * A folder at depth 4 is still listed, but its subfolders are skipped; each chosen folder is
	 * depth 0.
	 */
	private static final int MAX_DEPTH = 4;

	public interface ScanListener {
		void onFileScanned(ChapterFile chapterFile);

		void onScanFinished(HashMap<Integer, ChapterGroup> results);
	}

	public static class ChapterFile {
		public int mangaId;
		public int chapterId;
		public String path;
	}

	/**
	 * The chapters found for one manga.
	 */
	public static class ChapterGroup {
		public int mangaId;
		public ArrayList<ChapterFile> chapters = new ArrayList<ChapterFile>();
	}

	public void scan(Context context, ArrayList<String> paths, ScanListener listener) {
		HashMap<Integer, ChapterGroup> results = new HashMap<Integer, ChapterGroup>();
		if (paths != null) {
			for (String path : paths) {
				scanDir(new File(path), 0, results, listener);
			}
		}
		// The table is touched only when something was found and the DAO is ready; otherwise
		// nothing is recorded, but the listener still gets the results.
		if (!results.isEmpty() && DownloadInfoDao.getInstance().ensureReady(context)) {
			for (ChapterGroup group : results.values()) {
				for (ChapterFile file : group.chapters) {
					// Chapters already in the table are skipped, so scanning the same folders
					// again adds no duplicate rows.
					if (DownloadInfoDao.getInstance().queryItem(file.mangaId, file.chapterId) == null) {
						DownloadInfoDao.getInstance().insertItem(file.mangaId, file.chapterId, 0, 0, 3,
								null, null, 0, file.path, 0);
					}
				}
			}
			DownloadInfoDao.getInstance().flush();
		}
		listener.onScanFinished(results);
	}

	private void scanDir(File dir, int depth, HashMap<Integer, ChapterGroup> results, ScanListener listener) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		// A non-numeric folder name gives 0, so its files are ignored but its subfolders are still
		// searched. For example, .../123/456.buka yields manga 123, chapter 456.
		int mangaId = parseId(dir.getName());
		for (File child : children) {
			if (child.isDirectory()) {
				if (depth < MAX_DEPTH) {
					scanDir(child, depth + 1, results, listener);
				}
			} else if (mangaId > 0 && child.getName().endsWith(MangaFile.bukaExt)) {
				String name = child.getName();
				int chapterId = parseId(name.substring(0, name.length() - MangaFile.bukaExt.length()));
				if (chapterId <= 0) {
					continue;
				}
				ChapterFile file = new ChapterFile();
				file.mangaId = mangaId;
				file.chapterId = chapterId;
				file.path = child.getAbsolutePath();
				// Files with the same manga id found in different chosen folders join one group.
				ChapterGroup group = results.get(mangaId);
				if (group == null) {
					group = new ChapterGroup();
					group.mangaId = mangaId;
					results.put(mangaId, group);
				}
				group.chapters.add(file);
				listener.onFileScanned(file);
			}
		}
	}

	/**
	 * Any non-numeric text gives 0; a negative number parses as itself and then fails the callers'
	 * greater-than-zero checks.
	 */
	private static int parseId(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
