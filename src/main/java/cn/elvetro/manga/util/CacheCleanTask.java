/*
 * Background task that deletes the given paths and everything under them, reporting to a
 * CleanListener. deleteAll first walks every path without deleting to get a total and publishes
 * it, then walks again, deleting as it goes. deleteRecursive publishes progress events whose type
 * codes dispatchProgress maps to listener calls: 0 is the total, 1 the deleted count, 2 completion
 * and 3 the entry being deleted. onFinished reports completion with the collected failed paths.
 */
package cn.elvetro.manga.util;

import java.io.File;
import java.util.ArrayList;

public class CacheCleanTask extends BaseAsyncTask {
	private String[] paths;
	/**
	 * Counts every delete attempt, failed ones included, so it tracks progress against the counted
	 * total.
	 */
	private int deletedCount = 0;
	private ArrayList<String> failedPaths = new ArrayList<String>();
	private CleanListener listener;
	
	public static interface CleanListener {
		void onTotalCounted(int count);
		void onDeleting(String entry, boolean isdir);
		void onComplete(boolean success, ArrayList<String> failedPaths);
		void onProgress(int current);
	}
	
	public CacheCleanTask(String[] paths, CleanListener listener) {
		this.paths = paths;
		this.listener = listener;
	}
	//递归统计path下的文件和文件夹总数，delete为true时同时删除
	private int deleteRecursive(String path, boolean delete) {
		if(path == null) return 0;
		
		int filecount = 0;
		File file = new File(path);
		if(!file.exists()) return 0;
		
		if(file.isDirectory()) {
			File[] files = file.listFiles();
			if(files != null) {
				for(int i = 0; i < files.length; ++i) {
					String name = files[i].getAbsolutePath();
					filecount += deleteRecursive(name, delete);
				}
			}
		}
		// Children are visited before the entry itself, so a directory is already empty when it is
		// deleted; a directory holding two files counts as 3.
		++filecount;
		if(delete) {
			// Once cancelled, the entry is left in place and a type-2 event reports completion
			// with the value true.
			if(isCancelled()) {
				publishProgress(new TaskProgress[]{new TaskProgress(2, String.valueOf(true))});
				return 0;
			}
			publishProgress(new TaskProgress[]{new TaskProgress(
					3, file.getAbsolutePath(), file.isDirectory()?"true":"false")});
			// A failed delete records the path but does not stop the walk.
			if(file.delete() == false) {
				failedPaths.add(path);
			}
			++deletedCount;
			publishProgress(new TaskProgress[]{new TaskProgress(1, Integer.toString(deletedCount))});
		}
		return filecount;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	protected Void deleteAll(Void... params) {		
		if(paths == null) return null;
		int nTotalCount = 0;
		for(String path : paths) {
			nTotalCount += deleteRecursive(path, false);
		}
		publishProgress(new TaskProgress[]{new TaskProgress(0, Integer.toString(nTotalCount))});

		// A cancel between counting and deleting ends the task before anything is removed.
		if(isCancelled()) {
			publishProgress(new TaskProgress[]{new TaskProgress(2, String.valueOf(true))});
			return null;
		}
		
		for(String path : paths) {
			deleteRecursive(path, true);
		}
		return null;
	}

	protected void onFinished(Void result)
	{
		super.onPostExecute(result);
		if(listener != null) {
			listener.onComplete(false, failedPaths);
		}
	}

	protected void dispatchProgress(TaskProgress... values)
	{
		super.onProgressUpdate(values);
		if(listener != null) {
			TaskProgress p = values[0];
			switch(p.type) {
				case 0:
					listener.onTotalCounted(Integer.valueOf(p.value));
					break;
				case 3:
					listener.onDeleting(p.value, Boolean.valueOf(p.extra));
					break;
				case 2:
					listener.onComplete(Boolean.valueOf(p.value), failedPaths);
					break;	
				case 1:
					listener.onProgress(Integer.valueOf(p.value));
					break;
			}
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return deleteAll((Void[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		onFinished((Void)result);
	}

	@Override
	protected void onProgressUpdate(Object[] values ) {
		dispatchProgress((TaskProgress[])values);
	}
}
