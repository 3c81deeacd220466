package cn.elvetro.manga.logic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

/**
 * Asks the server for the latest chapter of a list of mangas, in batches, and marks the
 * collected rows of the history table that got a newer chapter (upflag). Each batch is reported
 * with the mangas' rows as they are after the update.
 */
public class ChapterBatchLoader {
	public interface BatchListener {
		void onStart();

		/** The rows of one batch, keyed by manga id. */
		void onPartialResult(SparseArray<MangaHistoryTable.HistoryItem> items);

		/** The rows of every batch, keyed by manga id. */
		void onResult(SparseArray<MangaHistoryTable.HistoryItem> items);

		/** total: ids asked for; loaded: mangas the server answered; hasUpdate: any row newly marked. */
		void onFinished(int total, int loaded, boolean hasUpdate);
	}

	private static final int BATCH_SIZE = 20;

	private final Context context;
	private volatile BatchListener listener;
	private volatile boolean cancelled;
	private Handler handler;

	public ChapterBatchLoader(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void setListener(BatchListener listener) {
		this.listener = listener;
	}

	public void cancelLoad(boolean cancel) {
		cancelled = cancel;
	}

	/** Loads on a worker thread; the listener is called on the main thread. */
	public void loadInBackground(final int[] mangaIds) {
		handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				load(mangaIds);
			}
		}).start();
	}

	/** Loads on the calling thread; the listener is called on it before this returns. */
	public void loadNow(int[] mangaIds) {
		handler = null;
		load(mangaIds);
	}

	private void deliver(Runnable runnable) {
		if (cancelled) {
			return;
		}
		if (handler != null) {
			handler.post(runnable);
		} else {
			runnable.run();
		}
	}

	private void load(int[] mangaIds) {
		final int total = mangaIds == null ? 0 : mangaIds.length;
		deliver(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onStart();
			}
		});
		final SparseArray<MangaHistoryTable.HistoryItem> all = new SparseArray<>();
		int loaded = 0;
		boolean hasUpdate = false;
		ApiClient client = new ApiClient();
		for (int start = 0; start < total && !cancelled; start += BATCH_SIZE) {
			int count = Math.min(BATCH_SIZE, total - start);
			int[] batch = new int[count];
			System.arraycopy(mangaIds, start, batch, 0, count);
			Bookshelf shelf = client.getSimpleInfo(batch);
			if (shelf == null || shelf.code != 0 || shelf.items == null) {
				continue;
			}
			final SparseArray<MangaHistoryTable.HistoryItem> part = new SparseArray<>();
			MangaHistoryTable db = new MangaHistoryTable();
			if (!db.init(context)) {
				continue;
			}
			for (BookshelfItem item : shelf.items) {
				loaded++;
				if (db.markNeedUpload(item.mid, item.lastChap, item.lastUpTime)) {
					hasUpdate = true;
				}
				MangaHistoryTable.HistoryItem row = db.queryCollected(item.mid);
				if (row != null) {
					row.reserved = item.lastUp;
					row.changed = item.invalid;
					part.put(item.mid, row);
					all.put(item.mid, row);
				}
			}
			db.release();
			deliver(new Runnable() {
				@Override
				public void run() {
					if (listener != null) listener.onPartialResult(part);
				}
			});
		}
		final int loadedCount = loaded;
		final boolean updated = hasUpdate;
		deliver(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onResult(all);
					listener.onFinished(total, loadedCount, updated);
				}
			}
		});
	}
}
