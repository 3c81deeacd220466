/*
 * Adds queue state to TaskInfo: a status that starts at 1 for a new item, and a paused flag. copy
 * snapshots every field, so TaskQueue callers get objects that later queue changes do not touch.
 */
package cn.elvetro.manga.service;

class TaskItem extends TaskInfo {
	public int status;
	public boolean paused;
	
	public TaskItem(TaskInfo parent) {
		this.bookId = parent.bookId;
        this.chapterId = parent.chapterId;
        this.path = parent.path;
        this.priority = parent.priority;
        this.order = parent.order;
        this.flags = parent.flags;
		this.status = 1;
        this.paused = false;
	}
	
	public TaskItem copy() {
		TaskItem result = new TaskItem(this);
		result.status = this.status;
		result.paused = this.paused;
		return result;
	}
}
