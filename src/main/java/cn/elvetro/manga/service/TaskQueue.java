/*
 * Download task list keyed by book id and chapter id, with every public method synchronized on the
 * queue. Status 1 is set for new and resumed tasks, next moves the head from 1 to 2, and the
 * resume methods move 4 back to 1. enqueue refuses a pair that already exists in status 2, 3 or 5.
 * next and the find methods return copies, so a status change must go through setStatus, markIdle
 * or the resume methods.
 */
package cn.elvetro.manga.service;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TaskQueue {

	private List<TaskItem> tasks = new LinkedList<TaskItem>();
	/**
	 * findByBook and findTask are not synchronized and return the live item. A subclass that calls
	 * them must hold the queue's lock.
	 */
	protected TaskItem findByBook(int bookId) {
		for (TaskItem item : this.tasks) {
			if (item.bookId == bookId)
				return item;
		}

		return null;
	}

	protected TaskItem findTask(int bookId, int chapterId) {
		for (TaskItem item : this.tasks) {
			if (item.bookId == bookId && item.chapterId == chapterId)
				return item;
		}

		return null;
	}

	/**
	 * paused only ever sets the flag; passing false leaves an earlier true in place.
	 */
	private boolean setStatusById(int bookId, int chapterId, int status,
			boolean paused) {
		boolean result = true;
		do {
			TaskItem item = findTask(bookId, chapterId);
			if (item == null) {
				result = false;
				break;
			}
			item.status = status;
			if (paused) {
				item.paused = true;
			}
		} while (false);
		return result;
	}

	/**
	 * bookId 0 matches every task.
	 */
	private boolean setStatusByBook(int bookId, int status, boolean paused) {
		boolean result = false;
		for (TaskItem item : this.tasks) {
			if (bookId == 0 || item.bookId == bookId) {
				item.status = status;
				if (paused) {
					item.paused = true;
				}
				result = true;
			}
		}
		return result;
	}

	public synchronized int count() {
		return this.tasks.size();
	}

	public synchronized void removeByBook(int bookId) {
		Iterator<TaskItem> itr = this.tasks.iterator();
		while(itr.hasNext())
		{
			TaskItem item = itr.next();
			if(bookId == item.bookId)
			{
				itr.remove();
			}
		}
	}

	/**
	 * Hook that only removeTask calls, inside the lock; removeByBook, clearIdle and removeExact
	 * remove tasks without calling it.
	 */
	protected void onRemoved(TaskItem item) {

	}

	public synchronized boolean removeTask(int bookId, int chapterId) {
		boolean result = false;
		Iterator<TaskItem> itr = this.tasks.iterator();
		while(itr.hasNext())
		{
			TaskItem item = itr.next();
			if (item.bookId == bookId && item.chapterId == chapterId) {
				itr.remove();
				onRemoved(item);
				result = true;
				break;
			}
		}
		return result;
	}

	public synchronized boolean setStatus(int bookId, int chapterId, int status) {
		return setStatusById(bookId, chapterId, status, false);
	}

	/**
	 * For an existing pair, the stored item is reset to status 1 unless it is in 2, 3 or 5, in
	 * which case false is returned. The stored item's other fields are never updated from newTask.
	 * A new pair is added at the end.
	 */
	public synchronized boolean enqueue(TaskInfo newTask) {
		boolean result = true;
		TaskItem item = findTask(newTask.bookId, newTask.chapterId);
		if (item != null) {
			if (item.status != 3
					&& item.status != 5
					&& item.status != 2) {

				item.status = 1;

			} else {
				result = false;
			}
		} else {
			item = new TaskItem(newTask);
			tasks.add(item);
		}

		return result;
	}

	/**
	 * Only the head of the list is examined. It moves from 1 to 2 and a copy is returned whatever
	 * its status, so the same head comes back until it is removed. An empty queue gives null.
	 */
	public synchronized TaskInfo next() {
		TaskItem info = null;
		TaskItem item = null;
		Iterator<TaskItem> itr = this.tasks.iterator();
		if(itr.hasNext())
		{
			item = itr.next();
			if(item.status == 1) {
				item.status = 2;
			}

			info = item.copy();
		}
		return info;
	}

	/**
	 * Removes matching tasks in status 1 and returns false if any matching task is in status 2,
	 * which stays in place. bookId 0 matches every task.
	 */
	public synchronized boolean clearIdle(int bookId) {
		boolean result = true;
		Iterator<TaskItem> itr = this.tasks.iterator();
		while(itr.hasNext())
		{
			TaskItem item = itr.next();
			if(bookId == 0 || item.bookId == bookId) {
				if(item.status == 1) {
					itr.remove();
				}else if(item.status == 2) {
					result = false;
				}
			}
		}
		return result;
	}

	public synchronized boolean markIdle(int bookId, int status) {
		return setStatusByBook(bookId, status, false);
	}

	public synchronized void removeExact(int bookId, int chapterId) {
		Iterator<TaskItem> itr = this.tasks.iterator();
		while(itr.hasNext())
		{
			TaskItem item = itr.next();
			if (bookId == item.bookId && chapterId == item.chapterId) {
				itr.remove();
			}
		}
	}

	/**
	 * True when any task is in status 1 or 2.
	 */
	public synchronized boolean hasActive() {
		boolean result = false;
		do {
			if (this.tasks == null) {
				break;
			}

			Iterator<TaskItem> itr = this.tasks.iterator();
			while (itr.hasNext()) {
				TaskItem item = itr.next();
				if (item.status == 2 || item.status == 1) {
					result = true;
					break;
				}
			}
		} while (false);
		return result;
	}

	/**
	 * bookId 0 resumes paused tasks of every book.
	 */
	public synchronized boolean resumePaused(int bookId) {
		boolean result = false;
		Iterator<TaskItem> itr = this.tasks.iterator();
		while(itr.hasNext())
		{
			TaskItem item = itr.next();
			if ((bookId == 0 || item.bookId == bookId) && item.status == 4) {
				item.status = 1;
				result = true;
			}
		}
		return result;
	}

	
	public synchronized TaskItem findCopyByBook(int bookId) {
		TaskItem task = findByBook(bookId);
		return (task == null ? null : task.copy());
	}

	public synchronized TaskItem findCopy(int bookId, int chapterId) {
		TaskItem item = findTask(bookId, chapterId);
		return (item == null ? null : item.copy());
	}

	public synchronized boolean resumeByPair(int bookId, int chapterId) {
		boolean result = false;
		Iterator<TaskItem> itr = this.tasks.iterator();
		while(itr.hasNext())
		{
			TaskItem item = itr.next();
			// Resumes every paused task whose chapter id and book id both match; a match on one
			// alone is not enough.
			if ((chapterId == item.chapterId && bookId == item.bookId)
					&& item.status == 4) {
				item.status = 1;
				result = true;
			}
		}
		return result;
	}

}
