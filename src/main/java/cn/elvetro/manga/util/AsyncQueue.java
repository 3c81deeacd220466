/*
 * Runs handleItem for queued item and parameter pairs on background worker tasks, with at most
 * maxWorkers (1 here) counted at a time. enqueue stores a pair and starts a worker if the count is
 * below the limit. Each worker takes pairs first in, first out until none remain, then lowers the
 * count and starts another worker if items arrived meanwhile. poll, offer and the pending check
 * all lock this AsyncQueue.
 */
package cn.elvetro.manga.util;

import java.util.LinkedList;
import java.util.List;

public class AsyncQueue<TItem, TParam> {
	private List<QueueItem> queue = new LinkedList<QueueItem>();
	private int activeWorkers = 0;
	private int maxWorkers = 1;
	class QueueItem {
		TItem item;
		TParam param;
	}
	class QueueWorker extends BaseAsyncTask {
		protected Void drainQueue(Void... params) {
			QueueItem queueItem;
			while ((queueItem = poll()) != null) {
				handleItem(queueItem.item, queueItem.param);				
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			++activeWorkers;
		}

		protected void onDrained(Void result)
		{
			--activeWorkers;
			boolean pending;
			// Re-checks under the queue lock because of one timing case: an item offered after
			// this worker's last poll started no worker, since this worker still counted as
			// active.
			synchronized (AsyncQueue.this) { pending = !queue.isEmpty(); }
			if(pending && activeWorkers < maxWorkers) new QueueWorker().executeTask();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return drainQueue((Void[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onDrained((Void)result);
		}
	}

	private synchronized QueueItem poll() {
		int size = queue.size();
		if(size == 0) return null;
		return queue.remove(0);
	}
	private synchronized void offer(QueueItem item) {
		queue.add(item);
	}
	public void enqueue(TItem item, TParam param) {
		QueueItem qi = new QueueItem();
		qi.item = item;
		qi.param = param;
		offer(qi);
		// The worker drains the queue in the background; onPreExecute counts it at once.
		if(activeWorkers < maxWorkers) new QueueWorker().executeTask();
	}
	
	protected void handleItem(TItem item, TParam param) {}
}
