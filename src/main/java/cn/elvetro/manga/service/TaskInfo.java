/*
 * Plain holder for one download request: book and chapter ids, path, priority, order and flags,
 * copied field by field into a TaskItem.
 */
package cn.elvetro.manga.service;

class TaskInfo {
	public int bookId;
	public int chapterId;
	public String path;
	public int priority;
	public int order;
	public int flags;
	
	public TaskInfo(){
		bookId = 0;
		chapterId = 0;
		path = "";
		priority = 0;
		flags = 0;
	}
}
