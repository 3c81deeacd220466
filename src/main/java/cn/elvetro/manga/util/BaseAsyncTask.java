package cn.elvetro.manga.util;

import android.os.AsyncTask;

/**
 * The app's AsyncTask: runs on the shared thread pool, so that tasks don't wait for each other.
 * Its callers start it under several names; each runs the task the same way.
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

	@SafeVarargs
	public final BaseAsyncTask<Params, Progress, Result> start(Params... params) {
		return executeTask(params);
	}

	@SafeVarargs
	public final BaseAsyncTask<Params, Progress, Result> startTask(Params... params) {
		return executeTask(params);
	}

	@SafeVarargs
	public final BaseAsyncTask<Params, Progress, Result> runTask(Params... params) {
		return executeTask(params);
	}

	@SafeVarargs
	public final BaseAsyncTask<Params, Progress, Result> launch(Params... params) {
		return executeTask(params);
	}

	@SafeVarargs
	public final BaseAsyncTask<Params, Progress, Result> doTask(Params... params) {
		return executeTask(params);
	}

	@SafeVarargs
	public final BaseAsyncTask<Params, Progress, Result> runRequest(Params... params) {
		return executeTask(params);
	}

	@SafeVarargs
	public final BaseAsyncTask<Params, Progress, Result> runUpdate(Params... params) {
		return executeTask(params);
	}
}
