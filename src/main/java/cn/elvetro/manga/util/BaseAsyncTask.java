package cn.elvetro.manga.util;

import android.os.AsyncTask;

/**
 * The app's AsyncTask: runs on the shared thread pool, so that tasks don't wait for each other.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@SafeVarargs
	@SuppressWarnings("unchecked")
	public final BaseAsyncTask<Params, Progress, Result> executeTask(Params... params) {
		// Started with no parameters through a raw subclass, the array is an Object[]; those
		// subclasses read their parameters as Void[], so an empty Void[] is handed on instead.
		if (params != null && params.length == 0 && params.getClass() == Object[].class) {
			params = (Params[]) new Void[0];
		}
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		return this;
	}
}
