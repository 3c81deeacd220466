/*
 * Shows the user's downloaded manga as a grid, one cell per manga, built from the chapter download
 * tasks reported by a bound download service. Binding the service leads to reloadItems, whose
 * LoadCallback groups each reported chapter into a MangaDownload, then fills cover URLs from the
 * reading history and fetches missing names over the network. DownloadListener callbacks are
 * posted through a Handler and update the matching MangaDownload, which redraws only its own cell
 * through refreshItemView. Cover bitmaps load asynchronously through a UrlBitmapLoader whose cache
 * is trimmed around the visible range in the scroll direction. Long-press menus and dialogs pause,
 * resume, delete or open a manga through the service's BookshelfManager.
 */
package cn.elvetro.manga.ui.hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvetro.manga.cache.BookLibrary;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.Bookshelf;
import cn.elvetro.manga.logic.BookshelfItem;
import cn.elvetro.manga.logic.UrlBitmapLoader;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.DownloadInfoDao;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.PageInfo;
import cn.elvetro.manga.logic.NetworkState;
import cn.elvetro.manga.service.DownloadContracts;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.ui.NetworkDialogHelper;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.CacheCleanTask;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.FileSizeFormatter;
import cn.elvetro.manga.util.ImagePathUtil;
import cn.elvetro.manga.util.IntentUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class HDViewUserDownloadGrid extends HDViewAsyncBaseGrid implements
		UrlBitmapLoader.OnBitmapListener, NetworkDialogHelper.NetworkCallback {
	
	/**
	 * Indexed directly by the MangaDownload STATUS_ constants (0 unknown through 6 processing), so
	 * the order here must match those values; setStatus uses it for every status except processing
	 * and finish.
	 */
	private final static int statusLabelIds[] = {R.string.chapterDownLoaUnKnow,
		R.string.dlMarComplete,R.string.dlMarError,R.string.dlMarPausing,
		R.string.dlMarPaused,R.string.dlMarWaiting,R.string.dlMarProg
	};
	
	/**
	 * Lets a host react to list reloads: onReset fires before the items are cleared, and onLoaded
	 * reports how many manga the finished load produced, including 0.
	 */
	public interface DownloadStateListener {
		public void onReset();
		public void onLoaded(int mangaCount);
	}
	
	/**
	 * Caches a cell's child views in the cell's tag so recycled views skip the findViewById
	 * lookups.
	 */
	class ItemViewHolder {
		ImageView logoView;
		TextView nameView;
		TextView firstLine;
		TextView secondLine;
		View divider;
	}
	
	/**
	 * One long-press menu for the manga with this id; labels and actions are parallel arrays, and
	 * each action code is 0 delete, 1 pause, 2 resume, 3 open detail.
	 */
	class MenuSpec {
		public int id = 0;
		public String[] labels = null;
		public int[] actions = null;
		
		public MenuSpec(int id) {
			this.id = id;
		}
	
	}
	
	class MenuClickListener implements DialogInterface.OnClickListener {
		private MenuSpec menu = null;
		
		public MenuClickListener(MenuSpec menu) {
			this.menu = menu;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// The item is looked up again at click time, so if the list was reloaded while the
			// menu was open and the manga is gone, the click does nothing.
			MangaDownload item = findItemById(menu.id);
			// The bounds check keeps the negative button or any index past the action list from
			// reaching the dispatch below.
			if(item != null &&  menu != null && which < menu.actions.length) {
				if(menu.actions[which] == 0) {
					item.confirmDelete();
				} else if(menu.actions[which] == 1) {
					item.pause();
				} else if(menu.actions[which] == 2) {
					item.download();
				} else if(menu.actions[which] == 3) {
					item.openDetail();
				}
			}
			
		}
	}
	
	class DownloadAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The list is shared with LoadCallback, which fills it in place, so the count grows as
			// chapters arrive until notifyDataSetChanged is called.
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items == null || position > items.size() ? null : items
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ItemViewHolder holder;

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.hd_item_user_manga, null);

				holder = new ItemViewHolder();
				holder.logoView = (ImageView) convertView.findViewById(R.id.logo);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.firstLine = (TextView) convertView.findViewById(R.id.text1);
				holder.secondLine = (TextView) convertView.findViewById(R.id.text2);
				holder.divider = convertView.findViewById(R.id.line);
				
				convertView.setTag(holder);

			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}

			// The cell's view id is set to the manga id so refreshItemView can find it later with
			// findViewById, and the logo's tag to the same id so onBitmapLoaded and hasCover can
			// find it with findViewWithTag.
			final MangaDownload item = items.get(position);
			
			convertView.setId(item.mangaId);
			holder.nameView.setText(item.mangaName);
			holder.firstLine.setText(item.statusText);
			holder.secondLine.setText(item.progressText);
			// Finished manga use plain text colors; otherwise the progress line is emphasized, and
			// the status line is emphasized only while a chapter is downloading, matching
			// refreshItemView.
			if(item.status == MangaDownload.STATUS_FINISH) {
				holder.firstLine.setTextColor(getResources().getColor(R.color.hd_text));
				holder.secondLine.setTextColor(getResources().getColor(R.color.hd_text));
			} else {
				if(item.status == MangaDownload.STATUS_PROCESSING) {
					holder.firstLine.setTextColor(getResources().getColor(R.color.hd_emphasizeText));
				} else {
					holder.firstLine.setTextColor(getResources().getColor(R.color.hd_text));
				}
				holder.secondLine.setTextColor(getResources().getColor(R.color.hd_emphasizeText));
			}

			// hide the divider on the last row
			holder.divider.setVisibility((position/getNumColumns()) == ((items.size() - 1) /getNumColumns()) ? View.GONE : View.VISIBLE) ;
			
			holder.logoView.setTag(item.mangaId);
			final int visibleStart = getFirstVisiblePosition();
			final int visibleEnd = getLastVisiblePosition();
			
			// Scroll direction is inferred by comparing the first visible position with the one
			// seen on the previous getView call; equal positions keep the last direction.
			if(visibleStart > lastFirstVisible) {
				scrollDown = true;
			} else if(visibleStart < lastFirstVisible) {
				scrollDown = false;
			}
			lastFirstVisible = visibleStart;
			
			Bitmap bmp = downloadQueue.getBitmap(item.mangaId);
			setCoverBitmap(holder.logoView, bmp);

			// Covers are requested only while the grid is not being touched or flung, and only for
			// cells within one row of the visible range, so fast scrolls don't flood the loader.
			if(bmp == null) {
				if(!isScrolling)
					if(position >= visibleStart - getNumColumns() && position <= visibleEnd + getNumColumns()) {
				
					
					// Builds the ids of the visible cells (0 for positions outside the list) and
					// passes them to cancelQueued before re-enqueuing.
					int len = visibleEnd - visibleStart + 1;
					int[] queuedMids = new int[len];
					for(int i = 0; i < queuedMids.length; i++) {
						int index = visibleStart + i;
						queuedMids[i] = (index >= 0 && index < items.size()) ? items.get(index).mangaId : 0;
					}
					downloadQueue.cancelQueued(queuedMids);
				
					// Enqueues the visible cells starting from the edge the user is scrolling
					// toward: first to last when scrolling down, last to first when scrolling up.
					int itemMargin = (scrollDown ? 1 : -1);
					position = scrollDown ? visibleStart : visibleEnd;
					for (int i = 0; i < len; i++) {
						int index = position+i*itemMargin;
						if(index >=0 && index < items.size()) {
							downloadQueue.enqueue(items.get(index).mangaId,
										items.get(index).coverUrl);
						}
					}
					// The current cell is enqueued last even if it lies just outside the visible
					// range, covering the one-row margin allowed above.
					downloadQueue.enqueue(item.mangaId, item.coverUrl);
				}
			}
			
			return convertView;
		}
	}

	/**
	 * Owns the service binding; release drops the listener and manager reference but leaves the
	 * actual unbind to unbindDownloadService.
	 */
	class DownloadServiceConnection implements ServiceConnection {

		public void release() {
			isBound = false;

			if (downloadManager != null) {
				if (serviceCallback != null) {
					downloadManager.removeListener(serviceCallback);
					serviceCallback = null;
				}

				downloadManager = null;
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, final IBinder service) {
			// The binder is cast directly to the service's provider interface, which only works
			// for a service running in the same process.
			DownloadContracts.ServiceProvider stub = (DownloadContracts.ServiceProvider) service;

			if (stub != null && serviceCallback != null) {
				isBound = true;

				downloadManager = stub.getBookshelfManager();

				// Removing the listener before adding it keeps a repeated connection from
				// registering serviceCallback twice and getting each event twice.
				downloadManager.removeListener(serviceCallback);
				downloadManager.addListener(serviceCallback);
				// Loading starts only once the manager is available, because reloadItems does
				// nothing while downloadManager is null.
				reloadItems();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			release();
		}
	}

	/**
	 * Set only while the service is connected; every caller checks it for null because disconnect
	 * or release can clear it at any time.
	 */
	private DownloadContracts.BookshelfManager downloadManager = null;
	private DownloadServiceConnection serviceConnection;

	private ArrayList<MangaDownload> items = new ArrayList<HDViewUserDownloadGrid.MangaDownload>();
	/**
	 * Holds manga ids whose names are still unknown, keyed and valued by the same id so duplicates
	 * from several chapters collapse into one entry.
	 */
	private HashMap<Integer, Integer> pendingIds = new HashMap<Integer, Integer>();
	private DownloadAdapter adapter;
	private DownloadListener serviceCallback = new DownloadListener();
	private UrlBitmapLoader downloadQueue;
	/**
	 * Caches the last manga that received a progress event so repeated events for the same manga
	 * skip the list search; reloadItems clears it because the old objects are discarded.
	 */
	private MangaDownload currentItem;
	private Handler handler;
	private DownloadStateListener stateListener;

	/**
	 * Timestamp of the latest reloadItems call; each LoadCallback carries its own copy and ignores
	 * results once a newer reload has replaced it.
	 */
	private long requestTime = 0;
	/**
	 * Set when onAttached starts binding and cleared when the current load finishes, and progress
	 * and resume events are ignored while it is set.
	 */
	private boolean isStarted = false;
	private boolean isBound = false;
	/**
	 * Mirrors onSelectedChanged; when false, progress events are dropped and updateProgress skips
	 * redrawing the cell.
	 */
	private boolean refreshEnabled = true;
	private int gridSpacing = 10;

	public HDViewUserDownloadGrid(Context context) {
		super(context);
	}

	public HDViewUserDownloadGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HDViewUserDownloadGrid(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Builds the menu from the manga's aggregated status: finished gives detail and delete;
	 * downloading or pending gives detail and pause; paused or error gives detail, resume and
	 * delete; any other status (unknown, pausing) gives detail, pause and delete.
	 */
	private MenuSpec createMenu(int id, int status) {
		MenuSpec menu = new MenuSpec(id);
		if (status == MangaDownload.STATUS_FINISH) {
			menu.labels = new String[2];
			menu.labels[0] = getContext().getString(R.string.historyChapter);
			menu.labels[1] = getContext().getString(R.string.dlMarPopMenuDel);
			
			menu.actions = new int[2];
			menu.actions[0] = 3;
			menu.actions[1] = 0;
		} else {
			if (status == MangaDownload.STATUS_PROCESSING || status == MangaDownload.STATUS_PENDING) {
				menu.labels = new String[2];
				menu.labels[0] = getContext().getString(R.string.historyChapter);
				menu.labels[1] = getContext().getString(R.string.dlMarPopMenuPause);
				
				menu.actions = new int[2];
				menu.actions[0] = 3;
				menu.actions[1] = 1;
			} else {
				menu.labels = new String[3];
				menu.actions = new int[3];
				menu.labels[0] = getContext().getString(R.string.historyChapter);
				menu.actions[0] = 3;
				if(status == MangaDownload.STATUS_PAUSED || status == MangaDownload.STATUS_ERROR) {
					menu.labels[1] = getContext().getString(R.string.dlMarPopMenuResume);
					menu.labels[2] = getContext().getString(R.string.dlMarPopMenuDel);
					menu.actions[1] = 2;
					menu.actions[2] = 0;
				} else {
					menu.labels[1] = getContext().getString(R.string.dlMarPopMenuPause);
					menu.labels[2] = getContext().getString(R.string.dlMarPopMenuDel);
					menu.actions[1] = 1;
					menu.actions[2] = 0;
				}
			}
		}
		return menu;
	}

	/**
	 * Records in a separate view tag whether a real cover is shown, so hasCover can skip manga
	 * already displaying a bitmap when onScrollIdle preloads.
	 */
	private void setCoverBitmap(ImageView iv, Bitmap bitmap) {
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
			iv.setTag(R.id.key_manga_head_bmp_tag, Boolean.valueOf(true));
		} else {
			iv.setImageResource(R.drawable.cbg);
			iv.setTag(R.id.key_manga_head_bmp_tag, Boolean.valueOf(false));
		}
	}
	
	/**
	 * Receives one onTaskUpdate per chapter from loadTasks, then refreshList when all have been
	 * reported; both are ignored unless startTime still equals requestTime.
	 */
	class LoadCallback implements DownloadContracts.TaskCallback {
		private long startTime = 0;

		public LoadCallback(long startTime) {
			this.startTime = startTime;
		}
		

		@Override
		public void refreshList() {

			// ignore results of an outdated request
			if (startTime == requestTime) {
				isStarted = false;
				
				// An empty load still refreshes the adapter and reports 0 so the host can show an
				// empty state.
				if(items == null || items.size() == 0) {
					if(adapter != null)
						adapter.notifyDataSetChanged();
					if(stateListener != null)
						stateListener.onLoaded(0);
					return ;
				}
				
				// Cover URLs come from the local history table rather than the service: each manga
				// takes the normalized logo URL of the first history row with the same id, and
				// keeps its empty default if none matches.
				MangaHistoryTable db = new MangaHistoryTable();
				if(db.init(getContext())) {
					MangaHistoryTable.HistoryItem[] histories = db.queryAll();
					if(histories != null && histories.length > 0) {
						for(MangaDownload item : items) {
							for(MangaHistoryTable.HistoryItem history : histories) {
								if(history.mangaId == item.mangaId) {
									item.coverUrl = ImagePathUtil.normalizeImagePath(history.logoUrl);
									break;
								}
							}
						}
					}
					db.release();
				}
				if(adapter != null)
					adapter.notifyDataSetChanged();
				notifyItemsChanged();

				// Names are only fetched with a network.
				if (pendingIds.size() > 0 && NetworkState.getInstance().getNetworkType() != 0) {
					int[] ids = new int[pendingIds.size()];
					Iterator<Integer> iter = pendingIds.values().iterator();
					int i=0;
					while(iter.hasNext()) {
						ids[i] = iter.next().intValue();
						i++;
					}
					(new SimpleInfoTask(ids)).executeTask(new Void[0]);
				}

				if(stateListener != null)
					stateListener.onLoaded(items.size());
			}
		}

		@Override
		public void onTaskUpdate(final int mid, final int cid,
				final int downloadedSize, final int totalSize,
				final String chapterName, final String downloadUrl, final int state, final int flag) {
			if (startTime == requestTime && items != null) {
				// The downloadUrl argument carries two newline-separated lines, used as the
				// chapter's title and subtitle; missing lines become empty strings.
				String[] downloadInfo = downloadUrl.split("\n");
				final String currentItemName = downloadInfo.length > 0 ? downloadInfo[0] : "";
				final String currentItemInfo = downloadInfo.length > 1 ? downloadInfo[1] : "";

				boolean isNeedInit = true;
				// a name equal to the id means the real name is still unknown
				if (chapterName.equals(Integer.toString(mid))) {
					pendingIds.put(mid, mid);

				}

				ChapterDownload task = new ChapterDownload(mid, cid, totalSize,
						downloadedSize, state, chapterName, currentItemName,
						currentItemInfo, flag);
				// Chapters are grouped by manga id: the first chapter of a manga creates its
				// MangaDownload, later ones are appended with addTask, so list order follows the
				// first appearance of each manga.
				for (MangaDownload item : items) {
					if (item.mangaId == task.mangaId) {
						item.addTask(task);
						isNeedInit = false;
						break;
					}
				}

				if (isNeedInit)
					items.add(new MangaDownload(mid, chapterName, task));
			}
		}

	}

	/**
	 * One chapter's download record; its state holds a MangaDownload STATUS_ constant, converted
	 * from the service's code by setState.
	 */
	public class ChapterDownload {

		public int mangaId;
		public int chapterId;
		public long totalSize;
		public long downloadedSize;
		private int state;
		public String chapterTitle;
		public String chapterSubtitle;
		public int extra;

		public ChapterDownload(int mangaId, int chapterId, int totalSize,
				int downloadedSize, int state, String chapterName,
				String chapterTitle, String chapterSubtitle, int extra) {

			this.mangaId = mangaId;
			this.chapterId = chapterId;
			this.totalSize = totalSize;
			this.downloadedSize = downloadedSize;

			setState(state);
			this.chapterTitle = chapterTitle;
			this.chapterSubtitle = chapterSubtitle;
			this.extra = extra;
		}
		
		// maps the service state code to a MangaDownload status
		public void setState(int state) {
			// Service codes 1 to 5 map to pending, processing, finish, paused and error; any other
			// code becomes unknown, which shows the unknown label.
			switch (state) {
			case 1:
				this.state = MangaDownload.STATUS_PENDING;
				break;
			case 2:
				this.state = MangaDownload.STATUS_PROCESSING;
				break;
			case 3:
				this.state = MangaDownload.STATUS_FINISH;
				break;
			case 4:
				this.state = MangaDownload.STATUS_PAUSED;
				break;
			case 5:
				this.state = MangaDownload.STATUS_ERROR;
				break;
			default:
				this.state = MangaDownload.STATUS_UNKNOWN;
				break;
			}
		}
	}

	/**
	 * Aggregates a manga's chapter tasks into the values one grid cell shows: a combined status,
	 * chapter counts and the two text lines.
	 */
	class MangaDownload {

		public String coverUrl = "";
		public int mangaId = 0;
		public String mangaName = "";
		public int chapterCount = 0;
		public int finishedCount = 0;
		public int status = STATUS_UNKNOWN;
		public String statusText = "";
		public String progressText = "";
		
		private ChapterDownload lastTask;

		private ArrayList<ChapterDownload> tasks = new ArrayList<ChapterDownload>();
		
		/**
		 * The numeric order matters: refresh takes the highest state of any chapter, so processing
		 * outranks pending, pending outranks paused, and so on down to unknown.
		 */
		public final static int STATUS_UNKNOWN = 0;
		public final static int STATUS_FINISH = 1;
		public final static int STATUS_ERROR = 2;
		public final static int STATUS_PAUSING = 3;
		public final static int STATUS_PAUSED = 4;
		public final static int STATUS_PENDING = 5;
		public final static int STATUS_PROCESSING = 6;

		public MangaDownload() {
			
		}
		
		public MangaDownload(int mid, String name, ChapterDownload task) {
			this.mangaId = mid;
			this.mangaName = name;
			addTask(task);
		}
		
		private ChapterDownload findTask(int cid) {
			for (ChapterDownload task : tasks) {
				if (task.chapterId == cid) {
					return task;
				}
			}
			
			return null;
		}

		/**
		 * Only changes local state before the service is asked to pause, so the next refresh
		 * already counts these chapters as paused; finished chapters are left untouched.
		 */
		private void markPendingAsPaused() {
			for (ChapterDownload task : tasks) {
				if (task.state != STATUS_FINISH) {
					task.state = STATUS_PAUSED;
				}
			}
		}

		private void showHasTaskDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(getContext().getString(R.string.dlMarDelHasTask));
			builder.setTitle(getContext().getString(R.string.TipsTitle));
			builder.setCancelable(false);
			builder.setPositiveButton(getContext().getString(R.string.btnOk),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

			builder.show();
		}

		/**
		 * Recomputes everything from the tasks: with chapters finished(1), paused(4) and
		 * pending(5) the result is 3 chapters, 1 finished, status pending(5).
		 */
		public void refresh() {
			statusText = "";
			progressText = "";
			
			chapterCount = 0;
			finishedCount = 0;
			status = STATUS_UNKNOWN;
			
			for (ChapterDownload task : tasks) {
				chapterCount++;
				if (task.state == STATUS_FINISH) {
					finishedCount += 1;
				}
				if (task.state > status) {
					status = task.state;
					// When a downloading chapter raises the status, updateProgress caches it as
					// lastTask, which setStatus needs for the downloading text.
					if (status == STATUS_PROCESSING) {
						updateProgress(task.chapterId, (int) task.totalSize,
								(int) task.downloadedSize,task.extra);
					}
				}
			}
			
			setStatus(status);
			
			refreshItemView(this);
		}
		
		public void setStatus(int newStatus) {
			if (newStatus == STATUS_PROCESSING) {
				// The downloading branch reads lastTask, so it must only run after updateProgress
				// has set lastTask to a chapter of this manga.
				statusText = getContext().getString(R.string.hd_dl_downloading_chap,lastTask.chapterTitle);
				// Flag values 0 and 1 show raw counts, for example "3/10"; other flags show both
				// sizes through FileSizeFormatter.formatBytes.
				if(lastTask.extra == 0 || lastTask.extra == 1)
					progressText = String.format("%d/%d", lastTask.downloadedSize, lastTask.totalSize);
				else 
					progressText = String.format("%s/%s", FileSizeFormatter.formatBytes(lastTask.downloadedSize),FileSizeFormatter.formatBytes(lastTask.totalSize));
				
				// notifyItemsChanged runs only on the transition into downloading, not on each
				// progress tick.
				if (this.status != STATUS_PROCESSING) {
					this.status = STATUS_PROCESSING;
					notifyItemsChanged();
				}

			} else {
				statusText = getContext().getString(R.string.hd_dl_chap_count, chapterCount);
				if(newStatus == STATUS_FINISH) {
					progressText = getResources().getString(R.string.hd_dlMarProgFinish);
				} else {
					progressText = getResources().getString(statusLabelIds[newStatus]);
				}
			}
			this.status = newStatus;
		}

		public void updateTaskProgress(int chapterId, int state) {
			ChapterDownload task = findTask(chapterId);
			if (task != null) {
				task.setState(state);
				refresh();
			}
		}

		public void updateProgress(int chapterId, int totalSize,
				int downloadedSize, int flag) {
			
			// Progress that arrives after a pause was requested is ignored so it cannot overwrite
			// the pausing or paused label.
			if (status != STATUS_PAUSING && status != STATUS_PAUSED) {
				// The cached lastTask is reused unless the chapter or flag changed; if the chapter
				// isn't among this manga's tasks, findTask returns null and only the cell redraw
				// happens.
				if (lastTask == null || lastTask.chapterId != chapterId || lastTask.extra != flag) {
					lastTask = findTask(chapterId);
				}

				if (lastTask != null) {
					lastTask.downloadedSize = downloadedSize;
					lastTask.totalSize = totalSize;
					if(lastTask.extra != flag)
						lastTask.extra = flag;
					
					setStatus(STATUS_PROCESSING);
				}
				
				if(HDViewUserDownloadGrid.this.refreshEnabled) 
					refreshItemView(this);
			}
		}

		public void addTask(ChapterDownload task) {
			tasks.add(task);

			refresh();

		}

		/**
		 * Deletion is refused with a notice while the service still reports the manga as running;
		 * otherwise it asks for confirmation before deleteMangaFiles.
		 */
		public void confirmDelete() {
			if (downloadManager != null
					&& downloadManager.isRunning(mangaId)) {
				showHasTaskDialog();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setMessage(getContext().getString(R.string.dlMarDeleteMsg, mangaName));
				builder.setCancelable(true);
				builder.setPositiveButton(getContext().getString(R.string.btnOk),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								new MangaDownload();
								deleteMangaFiles(MangaDownload.this);
							}
						});

				builder.setNegativeButton(getContext().getString(R.string.btnCancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				builder.show();

			}
		}

		public void pause() {
			// Only acts on manga that are neither pausing, paused nor finished; the service's
			// isRunning answer after pauseTasks decides between pausing and paused.
			if (downloadManager != null && status != STATUS_PAUSING
					&& status != STATUS_PAUSED && status != STATUS_FINISH) {

				markPendingAsPaused();
				downloadManager.pauseTasks(mangaId);
				if (downloadManager.isRunning(mangaId)) {
					System.out.println("STATUS_PAUSING");
					setStatus(STATUS_PAUSING);

				} else {
					System.out.println("STATUS_PAUSED");
					setStatus(STATUS_PAUSED);
				}

				refreshItemView(this);
			}
		}

		public void download() {
			// Finished and pending manga are not resumed; a missing SD card stops the resume with
			// a notice before any network check.
			if (downloadManager != null && status != STATUS_FINISH &&  status != STATUS_PENDING) {
				
				if (!AppPaths.isSdcardMounted()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setMessage(getResources().getString(R.string.downloadNoSD));
					builder.setCancelable(false);
					builder.setPositiveButton(getResources().getString(R.string.btnOk),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});

					builder.show();
					return;
				}
				
				// Resuming goes through the network check, which calls onAllowed with this
				// mangaId if allowed.
				NetworkDialogHelper.checkNetworkAndRun((Activity) getContext(), NetworkDialogHelper.TYPE_MOBILE, mangaId,false,
						HDViewUserDownloadGrid.this);
			}
		}

		public void openDetail() {
			Intent intent = new Intent(getContext(), HDActivityMangaDetail.class);
			intent.putExtra("mid", mangaId);
			intent.putExtra("mname", mangaName);
			getContext().startActivity(intent);

		}

	}
	
	/**
	 * Routes a service state code to the matching manga's chapter; events for manga not in the
	 * current list are dropped.
	 */
	private void updateTaskProgress(int mid, int cid, int status) {
		MangaDownload manga = findItemById(mid);
		if(manga != null) {
			manga.updateTaskProgress(cid, status);
		}
	}
	
	private void deleteMangaFiles(final MangaDownload manga) {
		final ProgressDialog progress = new ProgressDialog(getContext());
		progress.setMessage(getContext().getString(R.string.DeletingFiles));
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setIndeterminate(false);
		progress.setMax(100);
		progress.setProgress(0);
		progress.setCancelable(false);
		progress.show();
		progress.setCanceledOnTouchOutside(false);

		// Deletes each stored relative path of the manga, then its download directory last; with
		// no stored records only the directory is deleted.
		String[] paths = null;
		ArrayList<DownloadInfoDao.DownloadInfo> downloadInfos = BookLibrary.getInstance().listBySource(manga.mangaId);
		if(downloadInfos != null && downloadInfos.size() > 0) {
			paths = new String[downloadInfos.size() + 1];
			for(int i=0; i<downloadInfos.size(); i++)
				paths[i] = downloadInfos.get(i).relaPath;
			paths[paths.length - 1] = AppPaths.getDownloadDirById(manga.mangaId);
		} else 
			paths = new String[]{ AppPaths.getDownloadDirById(manga.mangaId) };
		
		final CacheCleanTask.CleanListener listener = new CacheCleanTask.CleanListener() {
			@Override
			public void onTotalCounted(int count) {
				progress.setMax(count);
			}
			@Override
			public void onDeleting(String filePath,boolean isDirectory) {
				// Each deleted directory or .buka/.buka.tmp file whose name parses to a chapter id
				// also removes that chapter's task from the service as it goes.
				if (downloadManager != null && (isDirectory || filePath.endsWith(".buka") || filePath.endsWith(".buka.tmp"))) {
					int cid = parseChapterId(filePath);
					if (cid > -1 && downloadManager != null) {
						downloadManager.removeTask(manga.mangaId, cid);
					}
				}
			}
			@Override
			public void onComplete(boolean isOk,ArrayList fails) {
				progress.dismiss();
				// After the files are gone the manga is dropped from the service and the library
				// records, and the grid reloads so its cell disappears.
				if (downloadManager != null && manga != null) {
					downloadManager.removeManga(manga.mangaId);
					BookLibrary.getInstance().removeBySource(manga.mangaId);
					
					reloadItems();
				}
			}

			@Override
			public void onProgress(int count) {
				progress.setProgress(count);
			}
		};
		
		CacheCleanTask cleaner = new CacheCleanTask(paths, listener);
		cleaner.executeTask();
	}
	
	/**
	 * Takes the file name before its first dot as the chapter id: "/x/123.buka.tmp" gives 123,
	 * while "cover.jpg" or "abc" gives -1, which callers skip.
	 */
	private int parseChapterId(String fn) {
		String name = new File(fn).getName();
		int fn_begin = name.indexOf(".");
		if (fn_begin != -1) {
			name = name.substring(0, fn_begin);
		}

		int cid = -1;
		try {
			cid = Integer.parseInt(name);
		} catch (NumberFormatException e) {

		}
		return cid;
	}

	/**
	 * Linear search by manga id; returns null when the list holds no such manga, which every
	 * caller checks.
	 */
	private MangaDownload findItemById(int mid) {
		if (items != null) {
			for (MangaDownload item : items) {
				if (item.mangaId == mid) {
					return item;
				}
			}
		}
		return null;
	}

	private void showItemMenu(int mid) {
		MangaDownload item = findItemById(mid);
		 if (item != null) {
			 MenuSpec menu = createMenu(item.mangaId, item.status);
			 if(menu.labels != null && menu.actions != null) {
				 AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				 builder.setTitle(item.mangaName);
				 builder.setItems(menu.labels, new MenuClickListener(menu));
				 builder.setCancelable(false);
				 builder.setNegativeButton(getContext().getString(R.string.historyMenuCancel), null);
				 builder.show();
			 }
		 }
	}

	private void notifyItemsChanged() {
	}


	/**
	 * Finds the cover ImageView through its manga-id tag and reads the flag written by
	 * setCoverBitmap; a cell not currently on screen counts as having no cover.
	 */
	private boolean hasCover(int mid) {
		ImageView logo = (ImageView) findViewWithTag(mid);
		if (logo != null) {
			return ((Boolean) logo.getTag(R.id.key_manga_head_bmp_tag))
					.booleanValue();
		}
		return false;
	}
	
	private boolean scrollDown = true;
	private int lastFirstVisible = 0;

	@Override
	protected PageInfo parseResult(Object obj) {
		PageInfo info = new PageInfo();
		info.count = 0;
		info.rank = 0;
		info.selected = false;
		
		return info;
	}

	@Override
	protected void loadData() {
		
	}
	
	@Override
	protected Object requestData() {
		return "ok";
	}
	
	@Override
	public void notifyDataInvalid() {
		notifyDataChanged();
	}
	
	/**
	 * Binds only on the first call while no load is running; isStarted stays set until the
	 * resulting load finishes.
	 */
	public void onAttached() {

		if (!isStarted) {
			isStarted = true;

			bindDownloadService();
		}
	}

	/**
	 * Called by NetworkDialogHelper once the network check passes, with the mangaId given to
	 * checkNetworkAndRun.
	 */
	@Override
	public void onAllowed(int type, int mid, int extra) {
		// mid 0 means all downloads
		if (mid == 0) {
			if (downloadManager.resumeAll()) {
				for (MangaDownload item : items) {
					if (item.status != MangaDownload.STATUS_PROCESSING && item.status != MangaDownload.STATUS_FINISH
							&& item.status != MangaDownload.STATUS_PENDING) {
						item.setStatus(MangaDownload.STATUS_PENDING);
						refreshItemView(item);
					}
				}
				notifyItemsChanged();
			}
		} else {
			MangaDownload item = findItemById(mid);
			if (item != null && item.status != MangaDownload.STATUS_FINISH
					&& item.status != MangaDownload.STATUS_PENDING) {
				// A manga already downloading keeps its status and only its cell is redrawn before
				// the service is asked to resume it.
				if (item.status != MangaDownload.STATUS_PROCESSING) {
					item.setStatus(MangaDownload.STATUS_PENDING);
				}
				refreshItemView(item);
				downloadManager.resumeTasks(item.mangaId);
			}
		}
	}

	@Override
	public void onDenied(int type, int mid) {
	}
	
	public void onSelectedChanged(boolean selected) {
		refreshEnabled = selected;
	}

	/**
	 * Binding uses the application context so the connection is not tied to the hosting activity;
	 * unbindDownloadService must use the same context.
	 */
	private void bindDownloadService() {
		if (isBound) {
			reloadItems();
		} else {
			Intent intent = new Intent(getContext(), ServiceMain.class);

			if (serviceConnection == null) {
				serviceConnection = new DownloadServiceConnection();
			}
			getContext().getApplicationContext().bindService(intent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		}

	}

	private void unbindDownloadService() {
		if (serviceConnection != null) {
			serviceConnection.release();
			getContext().getApplicationContext().unbindService(serviceConnection);
			serviceConnection = null;
		}
		isBound = false;
	}

	/**
	 * Clears the old list and pending names before starting a new load, and stamps a new
	 * requestTime so callbacks of an earlier load are ignored.
	 */
	private void reloadItems() {
		if (downloadManager != null) {
			if(stateListener != null)
				stateListener.onReset();
			
			currentItem = null;
			items.clear();
			pendingIds.clear();
			
			requestTime = System.currentTimeMillis();
			downloadManager.loadTasks(new LoadCallback(requestTime));
		}
	}

	/**
	 * Builds the adapter, cover loader and Handler; the Handler is created here so service
	 * callbacks are posted to this thread's looper.
	 */
	@Override
	public void reset() {
		gridSpacing = DisplayUtil.dipToPx(5.0F, getContext());
		adapter = new DownloadAdapter();
		init(adapter);
		
		downloadQueue = new UrlBitmapLoader();
		downloadQueue.setListener(1, this);
		
		handler = new Handler();

        setOnGridItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getContext(),HDActivityDownloadManager.class);
				// Click and long-click read items by position, so they rely on the adapter's
				// positions matching the current list order.
				intent.putExtra("extra_mangaid",items.get(position).mangaId);
				intent.putExtra("extra_manganame",items.get(position).mangaName);
				getContext().startActivity(intent);
			}
		});

        setOnGridItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showItemMenu(items.get(position).mangaId);
				return true;
			}
		});
		
	}
	
	@Override
	public void release() {
		// The Handler is cleared first so DownloadListener stops posting updates before the
		// service is unbound and the lists are emptied.
		handler = null;
		
		setViewAsyncGridListener(null);
		
		unbindDownloadService();
		
		downloadQueue.clearQueue();
		downloadQueue.release();
		downloadQueue = null;
		
		items.clear();
		pendingIds.clear();
		
		super.release();
	}
	
	@Override
	public void reload() {
		super.reload();
	}

	@Override
	public void onRetry() {
		IntentUtil.openWirelessSettings(getContext());
	}
	
	private boolean isScrolling;
	/**
	 * When scrolling stops, queued loads are cancelled with the visible ids, then covers are
	 * preloaded for twice the visible count, starting from the edge in the scroll direction.
	 */
	@Override
    protected void onScrollIdle() {
		super.onScrollIdle();
		
		isScrolling = false;

		final int visibleStart = getFirstVisiblePosition();
		final int visibleEnd = getLastVisiblePosition();
		final int visibleCount = visibleEnd - visibleStart + 1;
		
		int count = items.size();
		
		// Runs only when the visible range lies inside the list, for example right after a reload
		// shrank it.
		if(visibleStart >= 0 &&  count > visibleEnd){
			int[] queuedMids = new int[visibleCount];
			for(int i = 0; i < queuedMids.length; i++) {
				int index = visibleStart + i;
				queuedMids[i] = (index >= 0 && index < items.size()) ? items.get(index).mangaId : 0;
			}
			downloadQueue.cancelQueued(queuedMids);
			
			// preload covers in the scroll direction
			int len = visibleCount * 2;
			int itemMargin = (scrollDown ? 1 : -1);
			int position = scrollDown ? visibleStart : visibleEnd ;
			for(int i=0;i<len;i++) {
				int index = position+i*itemMargin;
				if(index >= 0 && index < items.size()) {
					// Manga whose cell already shows a cover are not enqueued again.
					if(!hasCover(items.get(index).mangaId)) {
						downloadQueue.enqueue(items.get(index).mangaId,items.get(index).coverUrl);
					}
				}
			}
		}
	}
	
	public void setIHDViewUserDownloadGrid(DownloadStateListener l) {
		stateListener = l;
	}
	
	/**
	 * Stores each loaded cover and keeps the cache near 1.5 times the visible count: with 8
	 * visible cells queueSize is 12 and the margin 4, so scrolling down keeps positions start to
	 * end+4 and scrolling up keeps start-4 to end.
	 */
	@Override
	public void onBitmapLoaded(int id, Bitmap bm) {
		
		final GridView gridView = getGridView();
		if(gridView == null || bm == null || downloadQueue == null)
			return;
		
		final int visibleStart = gridView.getFirstVisiblePosition();
		final int visibleEnd = gridView.getLastVisiblePosition();
		final int visibleCount = visibleEnd - visibleStart + 1;
		int queueSize = (int)(visibleCount * 1.5f);
		
		ImageView iv = (ImageView) gridView.findViewWithTag(id);
		if (iv != null) {
			setCoverBitmap(iv, bm);
		}
		
		int itemMargin = (queueSize - visibleCount) ;
		int visibleStartId = visibleStart;
		int visibleEndId = visibleEnd;
		
		// keep the cached range ahead in the scroll direction, evict the rest
		visibleStartId = scrollDown ? visibleStartId : visibleStartId - itemMargin ;
		visibleEndId = scrollDown ? visibleEndId + itemMargin : visibleEndId;
		// Eviction walks the list from the top and removes covers outside the kept range only
		// while the cache holds more than queueSize bitmaps, stopping as soon as it doesn't.
		for(int i = 0; i < items.size(); i++) {
			if(downloadQueue.bitmapCount() > queueSize) {
				if(i < visibleStartId || i > visibleEndId) {
					downloadQueue.removeBitmap(items.get(i).mangaId);
				}
			} else {
				break;
			}
		}
		
		// The new bitmap is added after eviction so it is never evicted in the same call.
		downloadQueue.putBitmap(id, bm);
		
	}
	
	@Override
    protected void onScrollTouch() {
        super.onScrollTouch();
        isScrolling = true;
    }
	
	@Override
    protected void onScrollFling() {
        super.onScrollFling();
        isScrolling = true;
    }
	
	/**
	 * Service callbacks are posted to the Handler so list items and views are only touched on the
	 * thread that created it.
	 */
	class DownloadListener implements DownloadContracts.PageListener {

		@Override
		public void onProgress(int id, final int cid, final long downloadedSize, 
				final long totalSize, final int flag,int state) {
			if (isStarted || handler == null || !refreshEnabled) return;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Events whose downloaded size exceeds the total size are dropped; sizes are
					// cast to int for updateProgress.
					if (totalSize >= downloadedSize) {
						if (currentItem != null && currentItem.mangaId == id) {
						} else {
							currentItem = findItemById(id);
						}
						
						if (currentItem != null) {
							currentItem.updateProgress(cid, (int) totalSize, (int) downloadedSize,flag);
						}
					}
				}
			});
		}

		@Override
		public void onChapterState(final int mid, final int cid, final int status) {
			if (handler == null) return;

			handler.post(new Runnable() {
				@Override
				public void run() {
					int newStatus;
					// Translates the callback status into the service codes setState understands:
					// 0 becomes 3 (finish), 5 becomes 4 (paused), anything else 5 (error).
					switch (status) {
					case 0:
						newStatus = 3;
						break;
					case 5:
						newStatus = 4;
						break;
					default:
						newStatus = 5;
						break;
					}
					updateTaskProgress(mid, cid, newStatus);
					notifyItemsChanged();
				}
			});
		}
		@Override
		public void onChapterResumed(final int mid, final int cid) {
			if (isStarted || handler == null) return;
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Code 2 maps to processing in setState, so a resumed chapter shows as
					// downloading until progress arrives.
					updateTaskProgress(mid, cid, 2);
					notifyItemsChanged();
				}
			});
		} 

	}
	/**
	 * Updates a single cell's two lines and colors in place, found through the view id getView set
	 * to the manga id, without rebinding the whole grid; cells not on screen are skipped.
	 */
	public void refreshItemView(MangaDownload item) {
		GridView gridView = getGridView();
		if(item != null && gridView != null) {
			ViewGroup itemView = (ViewGroup) gridView.findViewById(item.mangaId);
			if(itemView != null) {
				TextView progress = ((TextView) itemView.findViewById(R.id.text2));
				TextView status = ((TextView) itemView.findViewById(R.id.text1));
				progress.setText(item.progressText);
				status.setText(item.statusText);
				if(item.status == MangaDownload.STATUS_FINISH) {
					status.setTextColor(getResources().getColor(R.color.hd_text));
					progress.setTextColor(getResources().getColor(R.color.hd_text));
				} else {
					if(item.status == MangaDownload.STATUS_PROCESSING) {
						status.setTextColor(getResources().getColor(R.color.hd_emphasizeText));
					} else {
						status.setTextColor(getResources().getColor(R.color.hd_text));
					}
					progress.setTextColor(getResources().getColor(R.color.hd_emphasizeText));
				}
			}
		}
	}
	
	/**
	 * Fetches manga names for ids whose name was unknown, and on a zero result code writes each
	 * name to the matching item and to the service before refreshing the grid.
	 */
	class SimpleInfoTask extends BaseAsyncTask {

		private Bookshelf result;
		private int[] ids;

		public SimpleInfoTask(int[] ids) {
			this.ids = ids;
		}

		protected Void loadInBackground(Void... params) {
			if (ids != null && ids.length != 0) {
				result = new ApiClient().getSimpleInfo(ids);
			}
			return null;
		}

		protected void onLoadFinished(Void nouse) {
			super.onPostExecute(nouse);
			if (result != null && result.code == 0 && result.items != null
					&& items != null && downloadManager != null) {
				for (BookshelfItem item : result.items) {
					MangaDownload mange = findItemById(item.mid);
					if(mange != null) {
						mange.mangaName = item.name;
						downloadManager.updateMangaName(item.mid,item.name);
					}
						
				}
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * The untyped task entry points forward to the typed methods, so the fetch runs in the
		 * background and names are applied in onLoadFinished.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return loadInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object nouse) {
			onLoadFinished((Void) nouse);
		}
	}
}
