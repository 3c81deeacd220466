/*
 * Scans the download directory for manga saved on the device and registers them in the app's local
 * databases. scan checks a setting, the directory and whether a download is active, then runs
 * ScanTask. On its background thread ScanTask lists numeric manga folders with their picture
 * folders or .buka packs, gathers reading entries, and asks ApiClient for names it could not find
 * locally. It then writes history and download-info rows, and on the UI thread reports the counts
 * in a dialog. When a names list is given, an ImportTask step runs after the scan or in place of
 * it, and its listener reloads BookLibrary.
 */
package cn.elvetro.manga.logic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import cn.elvetro.manga.cache.BookLibrary;
import cn.elvetro.manga.cache.CacheReader;
import cn.elvetro.manga.cache.ChapterPages;
import cn.elvetro.manga.service.ChapterDownloader;
import cn.elvetro.manga.ui.UnitFormatter;
import cn.elvetro.manga.ui.ViewState;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.PackHeader;
import cn.elvetro.wbk.ui.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class LocalMangaScanner {
	
	/**
	 * onScanFinished() is used when the scan is skipped, fails or ends with no message to show;
	 * the boolean form reports, after the result dialog or the import step, whether any downloaded
	 * manga was counted, and the import step always passes false.
	 */
	public interface ScanCallback {
		
		void onScanFinished();
		
		void onScanFinished(boolean hasNew);
	}

	/**
	 * Set by scan and set to null when the dialog's OK button closes without an import or when the
	 * import listener finishes.
	 */
	private Context context;
	
	private ScanCallback callback;
	
	/**
	 * silent suppresses toasts, takes reading entries from the record file instead of the history
	 * table, and drops the no-result message.
	 */
	private boolean silent;
	
	/**
	 * File names handed to ImportTask once the scan is done; null means there is no import step.
	 */
	private ArrayList<String> names;
	
	/**
	 * Runs when the import finishes: reloads the library so the imported books appear, reports
	 * false, then drops context and callback.
	 */
	class ImportFinishedListenerImpl implements Listener{
		
		@Override
		public void onFinished() {
			BookLibrary.getInstance().reload();
			if (callback != null) {
				callback.onScanFinished(false);
			}
			context = null;
			callback = null;
		}
	}
	
	/**
	 * Type 1 carries the running chapter count for the progress dialog; type 2, sent by
	 * resolvePendingIds, switches the dialog to the name lookup text and its value is ignored.
	 */
	class ProgressInfo {
		int type,value;
		public ProgressInfo(int type, int value) {
			this.type = type;
			this.value = value;
		}
	}
	
	/**
	 * While isDownloadRunning is true the import is skipped, and a toast is shown only when not
	 * silent.
	 */
	private void startScan(ArrayList<String> names) {
		if (isDownloadRunning()) {
			if (!silent) {
				Toast mToast = Toast.makeText(context, context.getResources().getString(R.string.cdDownloading), Toast.LENGTH_LONG);
				mToast.setGravity(Gravity.CENTER, 0, 0);
				mToast.show();
			}
		} else {
			new ImportTask(context, names, new ImportFinishedListenerImpl()).executeTask(new Void[0]);
		}
	}
	
	private boolean isDownloadRunning() {
		return ViewState.getInstance().isShownNext();
	}
	
	/**
	 * onPreExecute opens the history table and shows the progress dialog, doInBackground does all
	 * file and database work, and onPostExecute counts download rows and reports. errorCode
	 * becomes 1 only when that table fails to open.
	 */
	class ScanTask extends BaseAsyncTask<Void, ProgressInfo, Void> {

		private static final int ID_TYPE_MANGA=1;
		
		private ProgressDialog progressDialog;
		private int cachedId = 0;
		private MangaDetail detail;
		private int errorCode = 0;
		private MangaHistoryTable chapterDb;
		
		/**
		 * Maps a manga id to the .buka chapter id chosen by pickNewerOrder among that manga's
		 * packs; syncChapterOrder reads chaporder.dat from that pack.
		 */
		private HashMap<Integer, Integer> chapterOrders = new HashMap<Integer, Integer>();
		
		/**
		 * Manga ids whose name could not be read locally, stored as both key and value; any entry
		 * left after resolvePendingIds turns the final message into cdNoName.
		 */
		private HashMap<Integer,Integer> pendingIds = new HashMap<Integer, Integer>();
		
		private ArrayList<VolumeEntry> volumes = null;
		
		private ArrayList<LocalChapter> localChapters = null;
		
		private int progressCount;
		
		/**
		 * Keeps one value per manga: the first .buka id seen, then whichever of the stored and the
		 * new id pickNewerOrder returns.
		 */
		private void recordChapterOrder(int mid, int val) {
			if (chapterOrders.containsKey(mid)) {
				int saved = chapterOrders.get(Integer.valueOf(mid));
				int real = pickNewerOrder(saved, val);
				chapterOrders.put(mid, real);
			} else {
				chapterOrders.put(mid, val);
			}
		}
		
		/**
		 * Compares the high 16 bits first and the low 16 bits only when the high halves match.
		 * Equal high halves return the value with the larger low half, or v2 on a tie: 0x00020005
		 * against 0x00020003 gives v1. Different high halves return the value with the smaller
		 * high half: v1 0x00030000 and v2 0x00010000 give v2.
		 */
		private int pickNewerOrder(int v1, int v2) {
			int ans = v1;
			int y1 = (v1>>16)&0xffff;
			int y2 = (v2>>16)&0xffff;
			
			int x1 = v1&0xffff;
			int x2 = v2&0xffff;
			
			if (y1 == y2) {
				ans = x1<=x2 ? v2 : v1;
			} else {
				ans = y1>=y2 ? v2 : v1;
			}
			
			return ans;
		}
		
		/**
		 * Builds the page list from index2.dat through CacheReader, falling back to index.dat, and
		 * accepts the chapter only when its first and last pictures both exist, as name.view or as
		 * the plain name; pages in between are not checked. A 20-entry list with both ends present
		 * gives total and current of 20, anything else gives null.
		 */
		private PageCount findPageCount(int mid, int cid) {
			String picDir = AppPaths.getDownloadPicDir(mid, cid);
			
			String indexPath = String.format("%s%s", picDir, "index.dat");
			String index2Path = String.format("%s%s", picDir, "index2.dat");
			
			String[] picList = null;
			
			if (new File(index2Path).exists()) {
				ChapterPages pages = CacheReader.load(mid, cid, index2Path);
				if (pages != null && pages.pages != null && pages.pages.length > 0) {
					picList = new String[pages.pages.length];
					for (int i=0; i<pages.pages.length; i++) {
						picList[i] = pages.pages[i].url;
					}
				}
			}
			
			if (picList == null && new File(indexPath).exists()) {
				picList = ChapterDownloader.readPicList(indexPath);
			}
			
			if (picList == null || picList.length < 1) return null;
			
			PageCount pc = null;
			File f = new File(String.format("%s%s.%s", picDir, picList[0], "view"));
			File f1 = new File(String.format("%s%s.%s", picDir, picList[picList.length-1], "view"));
			
			if (!f1.exists()) {
				f1 = new File(String.format("%s%s", picDir, picList[picList.length-1]));
			}
			
			if (!f.exists()) {
				f = new File(String.format("%s%s", picDir, picList[0]));
			}
			
			if (f1.exists() && f.exists()) {
				pc = new PageCount(picList.length, picList.length);
			}
			
			return pc;
		}
		
		/**
		 * All writes happen in one transaction; an exception skips setTransactionSuccessful, so
		 * endTransaction rolls every change back. Returns early when nothing was scanned or the
		 * DAO cannot be readied.
		 */
		private void updateDownloadInfo() {
			if (volumes == null || volumes.size() == 0) return;
			if (!DownloadInfoDao.getInstance().ensureReady(context)) return;
			DownloadInfoDao.getInstance().getDatabase().beginTransaction();
			try {
				for (VolumeEntry volume : volumes) {
					int mid = volume.mangaId;
					
					DownloadInfoDao.DownloadInfo[] arrDownloadInfo = DownloadInfoDao.getInstance().queryByMid(mid);
					if (arrDownloadInfo == null) {
						for (ChapterEntry chapter : volume.chapters) {
							insertChapter(mid, chapter.chapterId, chapter.pageCount.current, chapter.pageCount.total, volume.title, chapter.type);
						}
					} else {
						for (ChapterEntry chapter : volume.chapters) {
							boolean found = false;
							for (DownloadInfoDao.DownloadInfo downloadInfo : arrDownloadInfo) {
								if (chapter.chapterId != downloadInfo.chapterId) continue;								
								found = true;
								// Rows with status 2 or 3 are left as they are; any other existing
								// row gets the scanned page counts and status 3.
								if (downloadInfo.status != 2 && downloadInfo.status != 3) {
									DownloadInfoDao.getInstance().updateProgress(volume.mangaId, chapter.chapterId, chapter.pageCount.total, chapter.pageCount.current, chapter.type, null);
									DownloadInfoDao.getInstance().updateStatus(volume.mangaId, chapter.chapterId, 3);
								}
								break;
							}
							
							// A chapter on disk with no row for this manga is added, and when the
							// manga has no rows at all every chapter is inserted.
							if (!found) {
								insertChapter(mid, chapter.chapterId, chapter.pageCount.current, chapter.pageCount.total, volume.title, chapter.type);
							}
						}
					}
				}
				DownloadInfoDao.getInstance().getDatabase().setTransactionSuccessful();
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			DownloadInfoDao.getInstance().getDatabase().endTransaction();
			
			DownloadInfoDao.getInstance().flush();
		}
		
		private void insertChapter(int mid, int cid, int curp, int totalp, 
				String matile, int serial) {
			// Status 3 when all pages are present, else 4; scanChapters always builds equal total
			// and current, so rows inserted from a scan get 3.
			int status = (totalp == curp) ? 3 : 4;
			String title = getChapterTitle(mid, cid, true);
			DownloadInfoDao.getInstance().insertItem(mid, cid, curp, totalp,
					status, matile, title, serial, null, 0);
		}
		
		/**
		 * Skipped without a network. Only ids that matched a volume or a local chapter
		 * are removed, and any id left over makes onPostExecute show the no-name message.
		 */
		private void resolvePendingIds() {
			if (NetworkState.getInstance().getNetworkType()==NetworkState.NETWORK_NONE) return;
			
			// Type 2 switches the progress dialog to the name lookup message.
			publishProgress(new ProgressInfo(2, 0));
			
			// Keys and values hold the same id, so the values give the ids to query in a single
			// request.
			int[] ids = new int[pendingIds.size()];
			Iterator<Integer> iter = pendingIds.values().iterator();
			int index=0;
			while (iter.hasNext()) {
				ids[index++] = iter.next();
			}
			
			ApiClient client = new ApiClient();			
			Bookshelf bookshelf = client.getSimpleInfo(ids);
			
			// A failed request, a nonzero code or missing items leave pendingIds untouched.
			if (bookshelf != null && bookshelf.code==0 && bookshelf.items!=null) {
				for (BookshelfItem item : bookshelf.items) {
					boolean got = false;
					if (volumes != null) {
						// Only the first volume and the first local chapter with a matching id are
						// updated; an id that matches neither stays pending.
						for (VolumeEntry volume : volumes) {
							if (volume.mangaId == item.mid) {
								volume.title = item.name;
								got = true;
								break;
							}
						}
					}
					
					if (localChapters != null) {
						for (LocalChapter chapter : localChapters) {
							if (chapter.mangaId == item.mid) {
								chapter.name = item.name;
								chapter.logo = item.logo;
								got = true;
								break;
							}
						}
					}
					
					if (got){
						pendingIds.remove(Integer.valueOf(item.mid));
					}
				}
			}
		}
		
		/**
		 * These getters share the one-entry detail cache through loadDetail, so consecutive calls
		 * for the same manga read chaporder.dat only once.
		 */
		private int getLastUpdateCid(int pm) {
			loadDetail(pm);
			return (detail != null) ? detail.lastUpdateCid : 0;
		}
		
		private String getUpdateTime(int pm) {
			// Prefers lastUpdateTimeEx, falls back to lastUpdateTime, and uses "0" when both are
			// empty or no detail was loaded.
			String time = "0";
			loadDetail(pm);
			if (detail != null) {
				if (detail.lastUpdateTimeEx.equals("")) {
					time = detail.lastUpdateTime;
				} else {
					time = detail.lastUpdateTimeEx;
				}
				
				if (time.equals("")) {
					time = "0";
				}
			}
			return time;
		}
		
		private int getReadMode3(int pm) {
			loadDetail(pm);
			return (detail!=null) ? detail.readMode3 : 0;
		}
		
		private String getLogoPath(int pm) {
			loadDetail(pm);
			return detail!=null ? detail.logoPath : "";
		}
		
		/**
		 * The base title is UnitFormatter's text for cid from an empty input. Without a loaded
		 * link list that base is returned; a matching link gives base, a newline and the link
		 * title when showIndex is set, otherwise the link title or base if that title is empty. A
		 * link list with no matching chapter yields an empty string.
		 */
		private String getChapterTitle(int pm, int cid, boolean showIndex) {
			String title = "";
			
			if (context == null) return title;
			title = UnitFormatter.formatUnitIfEmpty(context, title, cid);
			loadDetail(pm);
			if (detail == null || detail.links == null || detail.links.length < 1) return title;
			
			for (MangaDetail.Link link : detail.links) {
				if (link.chapterId == cid) {
					if (showIndex) {
						return String.format("%s\n%s", title, link.title);
					}
					if (!link.title.equals("")) {
						title = link.title;
					}
					
					return title;
				}
			}
			
			return "";
		}
		
		/**
		 * Does nothing for manga without .buka packs. The pack's chaporder.dat replaces the
		 * download folder's copy when there is none, when its upNo is larger, or when
		 * pickNewerOrder picks its lastUpdateCid; equal lastUpdateCid values also pass that last
		 * test, so the file is rewritten.
		 */
		private void syncChapterOrder(int mid) {
			if (!chapterOrders.containsKey(mid)) {
				return;
			}
			
			String downloadDir = AppPaths.getDownloadDirById(mid);
			final int version = chapterOrders.get(Integer.valueOf(mid));
			
			MangaDetail newDetail = loadChapterOrder(mid, version);
			if (newDetail == null) return;
			
			String pathFile = String.format("%s%s", downloadDir, "chaporder.dat");
			
			MangaDetail oldDetail = MangaDetail.loadFromFile(pathFile);
			
			if (oldDetail == null) {
				MangaDetail.saveToFile(newDetail, pathFile);
			} else if (newDetail.upNo > oldDetail.upNo) {
				MangaDetail.saveToFile(newDetail, pathFile);
			} else if (pickNewerOrder(newDetail.lastUpdateCid, oldDetail.lastUpdateCid)==newDetail.lastUpdateCid) {
				MangaDetail.saveToFile(newDetail, pathFile);
			}
		}
		
		/**
		 * Returns null when the numbered .buka pack is missing or PackHeader cannot open it.
		 */
		private MangaDetail loadChapterOrder(int mid, int version) {
			MangaDetail mangaDetail = null;
			String downloadDir = AppPaths.getDownloadDirById(mid);
			String path = String.format("%s%d%s", downloadDir, version, ".buka");
			if (new File(path).exists()) {
				PackHeader reader = new PackHeader();
				if (reader.open(path)) {
					mangaDetail = MangaDetail.parseStream(reader.openEntry("chaporder.dat"));
				}
			}
			
			return mangaDetail;
		}
		
		/**
		 * In silent mode the entries come from the reading record file; otherwise the collected
		 * history rows only tell which manga already have an entry. Each scanned volume found in
		 * neither gets a placeholder with chapter 0 and page 0, and an empty result is returned as
		 * null.
		 */
		private ArrayList<LocalChapter> collectLocalChapters() {
			ArrayList<LocalChapter> localChapters = null;
			ArrayList<RecordEntry> records = RecordStore.readRecords(AppPaths.getReadingRecPath());
			localChapters = new ArrayList<LocalChapter>();
			
			MangaHistoryTable.HistoryItem[] historyItems = new MangaHistoryTable.HistoryItem[0];
			
			if (silent) {
				if (records!= null) {
					for (RecordEntry record : records) {
						localChapters.add(createChapter(record.id, record.chapter, record.page, record.name, record.extra));
					}
				}
			} else {
				MangaHistoryTable db = new MangaHistoryTable();
				if (db.init(context)) {
					historyItems = db.queryCollectedSorted();
					db.release();
				}
				
				if (historyItems == null) {
					historyItems = new MangaHistoryTable.HistoryItem[0];
				}
			}
			
			if (volumes != null) {
				for (VolumeEntry volume : volumes) {
					boolean isMangaExist = false;
					for (LocalChapter chapter : localChapters) {
						if (chapter.mangaId == volume.mangaId) {
							isMangaExist = true;
							break;
						}
					}
					if (!isMangaExist) {
						for (MangaHistoryTable.HistoryItem historyItem : historyItems) {
							if (historyItem.mangaId == volume.mangaId) {
								isMangaExist = true;
								break;
							}
						}
					}
					if (!isMangaExist) {
						localChapters.add(createChapter(volume.mangaId, 0, 0, volume.title, 0));
					}
				}
			}
			
			return localChapters.size()==0 ? null : localChapters;
		}
		
		/**
		 * The title falls back from bookTitle to the name in chaporder.dat and then to the id as
		 * text, and the logo path is looked up only when a name was found. downloadFlag is kept as
		 * bukaMode.
		 */
		private LocalChapter createChapter(int mangaId, int chapterId, int page, String bookTitle, int downloadFlag) {
			String logoPath = "";
			if (bookTitle.equals("")) {
				bookTitle = getMangaName(mangaId);
			}
			
			if (bookTitle.equals("")) {
				bookTitle = Integer.toString(mangaId);
			} else {
				logoPath = getLogoPath(mangaId);
			}
			
			int lastUpdateCid = getLastUpdateCid(mangaId);
			String updateTimeEx = getUpdateTime(mangaId);
			int readMode = getReadMode3(mangaId);
			String cidTitle = getChapterTitle(mangaId, chapterId, false);
			
			return new LocalChapter(mangaId, bookTitle, logoPath, cidTitle, chapterId, page, lastUpdateCid, updateTimeEx, readMode, downloadFlag);
		}
		
		/**
		 * Manga already in history get their collected times updated and the rest are inserted.
		 * Each success for a logged-in user with an id above 0 queues a sync record; the records
		 * go to ReadSyncManager in one batch, then DownloadSync runs on the same open table.
		 */
		private void saveReadRecords() {
			if (localChapters == null) return;
			MangaHistoryTable db = new MangaHistoryTable();
			if (!db.init(context)) return;
			
			MangaHistoryTable.HistoryItem[] historyItems = db.queryAll();
			HashMap<Integer, MangaHistoryTable.HistoryItem> hash = new HashMap<Integer, MangaHistoryTable.HistoryItem>();
			ArrayList<SyncRecord> syncRecords = new ArrayList<SyncRecord>();
			
			boolean isLoggedIn = UserSession.getInstance().isLoggedIn();
			int userId = 0;
			if (isLoggedIn) {
				userId = UserSession.getInstance().getUserInfo().getUserId();
			}
			
			if (historyItems != null && historyItems.length > 0) {
				for (MangaHistoryTable.HistoryItem item : historyItems) {
					hash.put(item.mangaId, item);
				}
			}
			
			for (LocalChapter chapter : localChapters) {
				boolean result = false;
				if (hash.containsKey(chapter.mangaId)) {
					result = db.setCollectedTimes(chapter.mangaId, null, null);
				} else {
					result = db.insertHistoryWithTimes(chapter.mangaId, chapter.name, chapter.chapterId, "", 0, chapter.logo, chapter.lastUpdateCid, "0", null, null, chapter.readMode3, chapter.bukaMode);
				}				
				
				if (result && userId>0) {
					syncRecords.add(new SyncRecord(
						-1, userId, chapter.mangaId, chapter.chapterId, 0, 1, ""));
				}				
			}
			
			if (syncRecords.size()>0) {
				SyncRecord[] syncRecordArray = new SyncRecord[syncRecords.size()];
				syncRecords.toArray(syncRecordArray);
				ReadSyncManager.getInstance().enqueueRecords(syncRecordArray);
			}
			
			DownloadSync.syncAll(db);
			
			db.release();
		}
		
		private String getMangaName(int mid) {
			loadDetail(mid);
			String title = "";
			if (detail != null) {
				return detail.name;
			}
			return title;
		}
		
		/**
		 * Order matters: collectLocalChapters reads volumes, scanVolumes fills pendingIds, and
		 * names fetched by resolvePendingIds must be in place before saveReadRecords and
		 * updateDownloadInfo write titles.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if (isCancelled() || errorCode == 1) {
				return null;
			}
			
			volumes = scanVolumes();
			localChapters = collectLocalChapters();
			if (pendingIds.size() > 0) {
				resolvePendingIds();
			}
			
			saveReadRecords();
			updateDownloadInfo();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// chapterDb was opened in onPreExecute and is released here on every path.
			if (chapterDb != null) {
				chapterDb.release();
				chapterDb=null;
			}
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			progressDialog = null;
			
			if (errorCode == 1) {
				if (!silent && context != null) {
					Toast mToast = Toast.makeText(context, context.getResources().getString(R.string.cdError), Toast.LENGTH_LONG);
					mToast.setGravity(Gravity.CENTER, 0, 0);
					mToast.show();
				}
				if (callback != null) {
					callback.onScanFinished();
				}
			} else {
				
				// Counts cover every row in the download table, not just this scan: volumeCount is
				// the number of distinct manga ids and chapterCount the number of rows, so rows
				// for manga 5, 5 and 9 give 2 and 3.
				int volumeCount=0, chapterCount=0;
				if (DownloadInfoDao.getInstance().ensureReady(context)) {
					DownloadInfoDao.DownloadInfo[] arrDownloadInfo = DownloadInfoDao.getInstance().queryAll();
					if (arrDownloadInfo != null && arrDownloadInfo.length>0) {
						HashMap<Integer, Integer> hash = new HashMap<Integer, Integer>();
						for (DownloadInfoDao.DownloadInfo downloadInfo : arrDownloadInfo) {
							hash.put(downloadInfo.mangaId, downloadInfo.mangaId);
						}
						volumeCount = hash.size();
						chapterCount = arrDownloadInfo.length;
					}
					DownloadInfoDao.getInstance().flush();
				}
				
				String msg="";
				// A silent scan with nothing counted sets no message of its own and starts the
				// import step at once when names are given.
				if (volumeCount == 0) {
					if (!silent) {
						msg = context.getString(R.string.cdNoFound);
					} else if (names != null) {
						startScan(names);
					}
				} else {
					msg = context.getString(R.string.cdFinish, volumeCount, chapterCount);
				}

				// Any id still unnamed replaces the message with cdNoName, even after a successful
				// count.
				if (pendingIds.size()>0) {
					msg = context.getString(R.string.cdNoName);
				}
				
				// With no message the scan ends through onScanFinished() and no dialog is shown.
				if (msg.equals("")) {
					if (callback != null) {
						callback.onScanFinished();
					}
				} else { 
					final boolean found =  (volumeCount>0);
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(context.getString(R.string.cdFinishTitle));
					builder.setMessage(msg);
					// OK either hands over to the import step, whose listener reports completion,
					// or reports whether anything was counted and drops context and callback.
					builder.setPositiveButton(context.getString(R.string.btnOk), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							if (names != null) {
								startScan(names);
							} else {
								if (callback != null) {
									callback.onScanFinished(found);
								}
								context = null;
								callback = null;
							}
						}
					});
					builder.show();
				}
			}
		}
		
		/**
		 * Only the first value of each batch is shown, and updates arriving while no dialog exists
		 * are ignored.
		 */
		@Override
		protected void onProgressUpdate(ProgressInfo... values) {
			super.onProgressUpdate(values);
			if (progressDialog != null) {
				ProgressInfo v = values[0];
				if (v.type == ID_TYPE_MANGA) {
					progressDialog.setMessage(context.getResources().getString(R.string.cding, v.value));
				} else {
					progressDialog.setMessage(context.getResources().getString(R.string.cdGetName));
				}
			}
		}
		
		/**
		 * Only folders whose names parse as integers count as manga; files and other folders at
		 * this level are skipped. Returns null when the download directory is missing or empty,
		 * but an empty list when no folder holds a chapter.
		 */
		private ArrayList<VolumeEntry> scanVolumes() {
			ArrayList<VolumeEntry> volumeEntries = null;
			volumeEntries = new ArrayList<VolumeEntry>();
			File downloadFile = new File(AppPaths.getDownloadDir());
			
			if (!downloadFile.exists()) {
				return null;
			}
			
			File[] files = downloadFile.listFiles();
			if (files == null || files.length == 0) {
				return null;
			}
			
			ArrayList<ChapterEntry> chapters = new ArrayList<ChapterEntry>();
			for (File file : files) {
				if (file.isDirectory()) {
					try {
						int mangaId = Integer.valueOf(file.getName());
						chapters = scanChapters(mangaId);
						if (chapters != null) {
							// Runs before getMangaName so that the name is read from the
							// chaporder.dat this sync may have just written.
							syncChapterOrder(mangaId);
							
							String mangaName = getMangaName(mangaId);
							// A manga without a readable name is listed under its id and queued
							// for the server lookup.
							if (mangaName.equals("")) {
								mangaName = Integer.toString(mangaId);
								pendingIds.put(mangaId, mangaId);
							}
							volumeEntries.add(new VolumeEntry(mangaId, mangaName, chapters));
						}
						
					} catch(NumberFormatException e) {
						//dir name is not number
					}
				}
			}
			
			return volumeEntries;
		}
		
		/**
		 * Numeric subfolders become type 1 chapters when findPageCount accepts them. Files ending
		 * in .buka, matched after trimming and ignoring case, become type 2 chapters whose id is
		 * the name before the last dot, so 1234.buka gives 1234. Returns null when nothing counts.
		 */
		private ArrayList<ChapterEntry> scanChapters(int mangaId) {
			ArrayList<ChapterEntry> chapters = null;
			String dirName = AppPaths.getDownloadDirById(mangaId);
			File dirFile = new File(dirName);
			
			if (!dirFile.exists()) {
				return null;
			}
			
			File[] files = dirFile.listFiles();
			if (files == null || files.length == 0) {
				return null;
			}
			
			chapters = new ArrayList<ChapterEntry>();
			for (File file : files) {
				if (file.isDirectory()) {
					try {
						int chapterId = Integer.valueOf(file.getName());
						PageCount pageCount = findPageCount(mangaId, chapterId);
						
						if (pageCount != null) {
							chapters.add(new ChapterEntry(chapterId, pageCount, "", 1));
							progressCount++;
							publishProgress(new ProgressInfo(ID_TYPE_MANGA, progressCount));
						}
					} catch(NumberFormatException e) {
						//dir name is not number
					}
				} else {
					if (!file.getName().trim().toLowerCase().endsWith(".buka")) continue;
					
					String bukaFileName = file.getName().trim();
					String cidText = bukaFileName.substring(0, bukaFileName.lastIndexOf("."));
					try {
						int chapterId = Integer.valueOf(cidText);
						FileInputStream fis = new FileInputStream(file);
						
						// The pack's available() byte count is stored as both page totals, so a
						// 5000-byte pack is recorded as 5000 of 5000.
						int pageCount = fis.available();						
						fis.close();
						
						chapters.add(new ChapterEntry(chapterId, new PageCount(pageCount, pageCount), "", 2));
						progressCount++;
						publishProgress(new ProgressInfo(ID_TYPE_MANGA, progressCount));
						
						// Only .buka chapters take part in choosing the pack that syncChapterOrder
						// reads.
						recordChapterOrder(mangaId, chapterId);
						
					} catch(NumberFormatException e) {
						
					} catch (FileNotFoundException e) {
						
					} catch (IOException e) {
						
					}
				}
			}
			
			if (chapters != null && chapters.size() == 0) {
				chapters = null;
			}
			return chapters;
		}
		
		/**
		 * One-entry cache: detail is reloaded only when the id changes, from the download folder
		 * first and then the cache folder. A failed load is cached as null for that id, and
		 * because cachedId starts at 0 a first call with 0 leaves detail null.
		 */
		private void loadDetail(int pm) {
			if (cachedId != pm) {
				cachedId = pm;
				String chapterPath = AppPaths.getDownloadDirById(pm) + "chaporder.dat";
				detail = MangaDetail.loadFromFile(chapterPath);
				if (detail == null) {
					chapterPath = AppPaths.getCacheDirById(pm) + "chaporder.dat";
					detail = MangaDetail.loadFromFile(chapterPath);
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// If the database fails to open, the error is flagged and the background work is skipped
			// before any dialog is shown.
			chapterDb = new MangaHistoryTable();
			if (!chapterDb.init(context)) {
				errorCode = 1;
				chapterDb = null;
			} else {
				// The user cannot dismiss the dialog; onPostExecute cancels it.
				progressDialog = new ProgressDialog(context);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setTitle(context.getResources().getString(R.string.cdTitle));
				progressDialog.setMessage(context.getResources().getString(R.string.cdTitle));
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(false);
				progressDialog.show();
			}
		}
		
		/**
		 * One scanned manga; title starts as the local name or the id as text and may be replaced
		 * by resolvePendingIds.
		 */
		class VolumeEntry {
			
			public int mangaId;
			public List<ChapterEntry> chapters;
			public String title;
			
			public VolumeEntry(int mangaId, String volumeTitle, List<ChapterEntry> chapters){
				this.mangaId = mangaId;
				this.title = volumeTitle;
				this.chapters = chapters;
			}
		}
		
		class ChapterEntry {
			
			public int chapterId;
			
			public PageCount pageCount;
			
			public String title;
			
			/**
			 * 1 for a picture folder and 2 for a .buka pack; passed on as the serial of inserted
			 * download rows and to updateProgress.
			 */
			public int type;
			
			public ChapterEntry(int id, PageCount pageCount, String title, int type) {
				this.chapterId = id;
				this.pageCount = pageCount;
				this.title = title;
				this.type = type;
			}
		}
		
		class PageCount {
			public int total;
			public int current;
			
			public PageCount(int total, int current) {
				this.total = total;
				this.current = current;
			}
		}
		
		
		/**
		 * One reading entry per manga, used to write history rows; name and logo may be filled in
		 * by resolvePendingIds.
		 */
		class LocalChapter {
			int mangaId;
			String name;
			String logo;
			String chapterTitle;
			int chapterId;
			int page;
			int lastUpdateCid;
			String updateTime;
			int readMode3;
			int bukaMode;
			
			public LocalChapter(int mid, String name, String logo, String chapterName, int cid, int page, int lastupdate, String timeEx, int readMode3, int bukaMode) {
				this.mangaId = mid;
				this.name = name;
				this.logo = logo;
				this.chapterTitle = chapterName;
				this.chapterId = cid;
				this.page = page;
				this.lastUpdateCid = lastupdate;
				this.updateTime = timeEx;
				this.readMode3 = readMode3;
				this.bukaMode = bukaMode;
			}
		}
	}
	
	/**
	 * Every early exit still calls onScanFinished(), and starts the import step only where names
	 * are given and no download is running.
	 */
	public void scan(boolean silent, Context context, ScanCallback callback, ArrayList<String> names) {
		this.silent = silent;
		this.context = context;
		this.callback = callback;
		this.names = names;
		// A silent scan runs only while the check-downloaded setting is on, and it turns the
		// setting off, so later silent calls skip until it is set again.
		if (silent) {
			if (!SettingsPrefs.getInstance().isCheckDownloaded(context)) {
				if (names != null) {
					startScan(names);
				}
				if (this.callback != null) {
					this.callback.onScanFinished();
				}
				return;
			} else {
				SettingsPrefs.getInstance().setCheckDownloaded(context, false);
			}
		}
		
		boolean readDirExist = new File(AppPaths.getDownloadDir()).exists();
		if (!readDirExist) {
			if (!silent) {
				if (names != null) {
					startScan(names);
					if (this.callback != null) {
						this.callback.onScanFinished();
					}
					return;
				} else {
					Toast mToast = Toast.makeText(this.context, context.getResources().getString(R.string.cdNoDir), Toast.LENGTH_LONG);
					mToast.setGravity(Gravity.CENTER, 0, 0);
					mToast.show();
					if (this.callback != null) {
						this.callback.onScanFinished();
					}
					return;
				}
			} else {
				// A silent call without the download folder still scans when the reading record
				// file exists, since collectLocalChapters reads entries from it.
				String readFilePath = AppPaths.getReadingRecPath();
				boolean readFileExist = new File(readFilePath).exists();
				if (!readFileExist) {
					if (names != null) {
						startScan(names);
					}
					if (this.callback != null) {
						this.callback.onScanFinished();
					}
					return;
				}
			}
		}
		
		// A running download blocks both the scan and the import step; only the callback is told.
		if (isDownloadRunning()) {
			if (!silent) {
				Toast mToast = Toast.makeText(context, context.getResources().getString(R.string.cdDownloading), Toast.LENGTH_LONG);
				mToast.setGravity(Gravity.CENTER, 0, 0);
				mToast.show();
			}
			if (this.callback != null) {
				this.callback.onScanFinished();
			}
		} else {
			new ScanTask().execute(new Void[0]);
		}
	}
}
