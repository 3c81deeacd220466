/*
 * Feeds a page reader by running page work on two TaskQueues: loadQueue takes page loads,
 * page-source requests and prefetch setup, and prefetchQueue takes single-page prefetches.
 * requestPage picks and opens the PageStore for the request's type on the calling thread, so it
 * must come before loadPage and updatePage can do anything. Their tasks capture whichever store is
 * current when they are created. Loaded page sizes are kept per index for getSlice, and results
 * reach the caller through the PageCallback of each call and the shared PageListener.
 */
package cn.elvetro.manga.cache;

import android.os.Build;
import android.util.SparseArray;

import cn.elvetro.manga.logic.ReaderTypes.PageCallback;
import cn.elvetro.manga.logic.ReaderTypes.PageItem;
import cn.elvetro.manga.logic.ReaderTypes.PageProvider;
import cn.elvetro.manga.logic.ReaderTypes.PageSlice;
import cn.elvetro.manga.util.LabeledPoint;
import cn.elvetro.manga.util.IntPoint;
import cn.elvetro.manga.util.TaskQueue;

import java.util.HashMap;
import java.util.Map;

public class PageStoreLoader implements PageProvider {

	public static interface PageListener {
		void onPageReady(PageStore.PageRef item, int errorCode, int minPos, int maxPos);
		void onError(int pageIndex, int errorCode, String path);
		boolean isNetworkAllowed();
	}
	
	/**
	 * SparseArray.removeAt exists only from API 11; older devices delete by key instead.
	 */
	private static final boolean isApi11Plus = Build.VERSION.SDK_INT >= 11;
	
	private PageStore decoder = null;
	
	private PageListener listener = null;
	private ProgressListener resolver = null;
	
	/**
	 * Returned by getSlice for any page whose size is not yet known.
	 */
	private final PageSlice defaultSize = new PageSlice(800, 1200);
	/**
	 * Written by load tasks and read by getSlice, so every access synchronizes on the array
	 * itself.
	 */
	private final SparseArray<PageSlice> sizes = new SparseArray<PageSlice>();
	/**
	 * Replayed into each new store through rename when openDecoder creates it.
	 */
	private final Map<String, String> options = new HashMap<String, String>();
	
	private final TaskQueue loadQueue = new TaskQueue(1);
	private final TaskQueue prefetchQueue = new TaskQueue(1);
	private final ListenerNetworkCheck networkCheck = new ListenerNetworkCheck();
	
	/**
	 * Network use follows whatever listener is current. With no listener, only local copies are
	 * read.
	 */
	private class ListenerNetworkCheck implements NetworkCheck {
		@Override
		public boolean isNetworkAllowed() {
			PageListener listener = PageStoreLoader.this.listener;
			return listener == null ? false : listener.isNetworkAllowed();
		}
	}

	private class PageLoadTask implements TaskQueue.Task {
		private int index;
		private Object data;
		private PageCallback listener;
		private PageStore decoder;

		public PageLoadTask(int pageIndex,  Object data, PageCallback listener) {
			this.index = pageIndex;
			this.data = data;
			this.listener = listener;
			// The store is captured now, so a queued task keeps using it even if a later request
			// replaces the field.
			this.decoder = PageStoreLoader.this.decoder;
		}
		
		@Override
		public int getKey() {
			return 1;
		}

		@Override
		public int getSubKey() {
			return index;
		}

		@Override
		public void execute() {
			if (listener != null && decoder != null) {
				
				IntPoint range = decoder.getLoadTask();
				// An empty load window (x greater than y) makes the task report nothing at all.
				if (range.x <= range.y) {
					if (index < range.x) {
						IntPoint clean = decoder.getCleanTask();
						if (clean != null && clean instanceof LabeledPoint) {
							LabeledPoint bad=(LabeledPoint)clean;
							reportError(index, bad.index, bad.label);
						}
						// With load window [5,9] and an unlabeled clean window (2,4), page 3
						// reports onPageError(2,4) and is then decoded; page 1 reports status 2
						// and stops.
						if (clean == null || index < clean.x
								|| clean instanceof LabeledPoint && ((LabeledPoint)clean).index != 0) {
							listener.onPageLoaded(2, index, data, null, 0);
							return;
						}
						listener.onPageError(clean.x, clean.y);
					}
					if (index > range.y) {
						IntPoint save = decoder.getSaveTask();
						if (save != null && save instanceof LabeledPoint) {
							LabeledPoint bad=(LabeledPoint)save;
							reportError(index, bad.index, bad.label);
						}
						if (save == null || index > save.y
								|| save instanceof LabeledPoint && ((LabeledPoint)save).index != 0) {
							listener.onPageLoaded(2, index, data, null, 0);
							return;
						}
						listener.onPageError(save.x, save.y);
					}
					
					// Status 1 with no item means the page could not be read; status 0 carries the
					// item and the page's orientation.
					int errorCode = 0;
					PageResult page = decoder.getPage(index);
					if (page == null) {
						listener.onPageLoaded(1, index, data, null, 0);
						errorCode = 1;
					} else if (page.bitmap == null) {
						listener.onPageLoaded(1, index, data, null, 0);
						errorCode = page.errorCode;
					} else {
						PageSlice size = new PageSlice();
						if (page.clipRect == null) {
							size.width = 800;
							size.height = 1200;
						} else {
							size.width = page.clipRect.width();
							size.height = page.clipRect.height();	
						}
						size.tiles = page.pieces;
						putSize(index, size);
						
						PageItem item = new PageItem();
						item.bitmap = page.bitmap;
						item.rect = page.clipRect;
						item.index = page.pageNo;
						item.path = page.path;
						listener.onPageLoaded(0, index, data, item, page.orientation);
						errorCode = page.errorCode;
					}
					
					// The listener hears the outcome even on success, with the page's own
					// errorCode.
					reportError(index, errorCode, null);
					trimSizes(index);
				}
			}
		}
	}
	
	private class PageRequestTask implements TaskQueue.Task {
		private PageStore decoder;
		private PageStore.PageRef request;

		public PageRequestTask(PageStore.PageRef request) {
			this.request = request;
            // Opening the store happens here, on the thread that calls requestPage, not when the
            // task runs.
            this.decoder = openDecoder(request);
		}
		
		private int toErrorCode(int page_status) {
			switch (page_status) {
			case 0:
				return 0;
			// Specific request statuses map to error codes 12, 11 and 10; 0 stays 0 and any other
			// status becomes 1.
			case 2147483643:
				return 12;
			case 2147483641:			
				return 11;
			case 2147483642:
				return 10;
			}
			return 1;
		}
		
		private PageState decodeRequest(PageStore.PageRef request) {
			
			return request == null || decoder == null ? null 
					: decoder.getPageRef(request);
		}
		
		@Override
		public int getKey() {
			return 0;
		}

		@Override
		public int getSubKey() {
			return 0;
		}

		@Override
		public void execute() {
			// Read once into a local, so a concurrent setListener cannot null it between the check
			// and the calls.
			PageListener listener = PageStoreLoader.this.listener;
			if (listener == null)
				return;
			
			PageState result = decodeRequest(request);
			if (result == null) {
				// A missing store or request is reported with status 2147483646 and the empty
				// range 0..-1; nonzero statuses also get that range, and only success passes the
				// position and bounds.
				listener.onPageReady(request, 2147483646, 0, -1);
			} else {
				if (result.status != 0) {
					listener.onPageReady(request, result.status, 0, -1);
				} else {
					listener.onPageReady(request, result.position, result.minPos, result.maxPos);
				}
			}
							
			if (result != null) {
				reportError(result.position, toErrorCode(result.status), result.path);
			}
		}
	}
	
	private class PrefetchTask implements TaskQueue.Task {
		
		private int index;
		private PageCallback listener;
		private PageStore decoder;

		public PrefetchTask(int pageIndex, PageCallback listener) {
			index = pageIndex;
			this.listener = listener;
			this.decoder = PageStoreLoader.this.decoder;
		}
		
		@Override
		public int getKey() {
			return 0;
		}

		@Override
		public int getSubKey() {
			return index;
		}

		@Override
		public void execute() {
			if (listener == null || decoder == null)
				return;
			
			
			IntPoint range = decoder.getLoadTask();
			if (range.x <= range.y) {
				// Unlike a load, a prefetch outside the load window and outside the matching clean
				// or save window is dropped silently.
				if (index < range.x) {
					IntPoint clean = decoder.getCleanTask();
					if (clean != null && index >= clean.x) {
						listener.onPageError(clean.x, clean.y);
					} else {
						return;
					}
				}
				if (index > range.y) {
					IntPoint save = decoder.getSaveTask();
					if (save != null && index <= save.y) {
						listener.onPageError(save.x, save.y);
					} else {
						return;
					}
				}
				
				decoder.prefetch(index);
			}
		}
	}
	
	private class RangePrefetchTask implements TaskQueue.Task {
		
		private int start;
		private int count;
		private boolean forward;
		private PageCallback listener;

		public RangePrefetchTask(int origin, boolean direction, int length, 
				PageCallback listener) {
			this.start = origin;
			this.count = length;
			this.forward = direction;
			this.listener = listener;
		}
		
		@Override
		public int getKey() {
			return 0;
		}

		@Override
		public int getSubKey() {
			return 0;
		}

		@Override
		public void execute() {
			// Since updatePage cleared the queue, an earlier range task may have run and queued
			// its own prefetches, so they are dropped again here.
			prefetchQueue.clearPendingTasks();
			for (int i=0; i<count; ++i) {
				// Start 10, backward, count 3 queues pages 10, 9 and 8.
				int position = start + (forward ? i : -i);
				PrefetchTask task = new PrefetchTask(position, listener);
				prefetchQueue.enqueue(task, 3);
			}
		}
	}
	
	private PageStore openDecoder(PageStore.PageRef request) {
		PageStore result = null;
		// A current store whose getSize differs from the requested type index forces a full reset
		// before a new one is made; an unknown type leaves no store and returns null.
		if (decoder != null && decoder.getSize() != request.index) {
			reset();
			decoder = null;
		}
		if (decoder == null) {
			decoder = createDecoder(request.index);
			if (decoder == null)
				return result;
			
			// The same networkCheck is passed for both check arguments, so network use follows the
			// current listener.
			decoder.load(networkCheck, networkCheck, resolver);
			for (String key : options.keySet()) {
				decoder.rename(key, options.get(key));
			}
		}
		
		return decoder;
	}
	
	private void reportError(int index, int errorCode, String path) {
		PageListener listener = this.listener;
		if (listener != null) {
			listener.onError(index, errorCode, path);
		}
	}
	
	private void putSize(int pageIndex, PageSlice size) {
		synchronized (sizes) {
			sizes.put(pageIndex, size);
		}
	}
	
	private void clearSizes() {
		synchronized (sizes) {
			sizes.clear();
		}
	}
	
	private void trimSizes(int pageIndex) {
		synchronized (sizes) {
			int maxDistance = 200;
			int maxCount = 500;
			// Trimming starts only at 500 stored sizes and then drops every entry more than 200
			// pages from pageIndex; for page 600 the kept keys are 400 to 800.
			if (sizes.size() < maxCount) {
				return;
			}
			
			// removal shifts the following entries down, so the index only advances on kept entries
			int i = 0;
			while (i < sizes.size()) {
				int k = sizes.keyAt(i);
				if (k - pageIndex > maxDistance
						|| pageIndex - k > maxDistance) {
					if (isApi11Plus) {
						sizes.removeAt(i);
						continue;
					}
					sizes.delete(k);
					continue;
				}
				++i;
			}
		}
	}
	
	private PageStore createDecoder(int type) {
		PageStore result;
		switch (type) {
		case 1:
			result = new StripPageProvider();
			break;
		case 2:
			result = new ImagePageProvider();
			break;
		case 3:
			result = new ComicPager();
			break;
		case 4:
			result = new ScrollPageProvider();
			break;
		default:
			result = null;
			break;
		}
		return result;
	}
	
	@Override
	public PageSlice getSlice(int pageIndex) {
		synchronized (sizes) {
			return sizes.get(pageIndex, defaultSize);
		}
	}
	
	/**
	 * Besides cancelling queued work, this drops the store, the listener, all stored sizes and all
	 * options.
	 */
	public void reset() {
		release();
		if (decoder != null) {
			decoder.clear();
			decoder = null;
		}
		listener = null;
		clearSizes();
		options.clear();
	}

	@Override
	public void loadPage(int pageIndex, Object data, int priority,
			PageCallback listener) {
		PageLoadTask task = new PageLoadTask(pageIndex, data, listener);
		
		int taskPriority = 3;
		// Only priorities 6 and 9 pass through; anything else, say 5, runs at 3.
		switch (priority) {
		case 6:
			taskPriority = 6;
			break;
		case 9:
			taskPriority = 9;
			break;
		default:
			break;
		}
		loadQueue.enqueue(task, taskPriority);
	}
	
	@Override
	public void updatePage(int pageIndex, boolean forward, int preloadCount,
			PageCallback listener) {
		// The range task itself goes on loadQueue, so it runs in order with page loads and then
		// refills prefetchQueue.
		prefetchQueue.clearPendingTasks();
		RangePrefetchTask task = new RangePrefetchTask(
				pageIndex, forward, preloadCount, listener);
		loadQueue.enqueue(task, 3);
	}

	public void setListener(PageListener listener) {
		this.listener = listener;
	}
	
	public void setProgressListener(ProgressListener resolver) {
		this.resolver = resolver;
	}
	
	public void requestPage(PageStore.PageRef request) {
		PageRequestTask task = new PageRequestTask(request);
		loadQueue.enqueue(task, 9);
	}
	
	public void putOption(String key, String value) {
		options.put(key, value);
	}
	
	@Override
	public PageStore.PageRef getPageSource(int pageIndex) {
		return decoder == null ? null : decoder.getPageRefAt(pageIndex);
	}

	@Override
	public void release() {
		loadQueue.clearPendingTasks();
		prefetchQueue.clearPendingTasks();
	}

}
