/*
 * Fetches one page of chapter status in the background and reports to an optional listener.
 * onLoadStart fires before the fetch and onLoadDone after it. Type, page and the session token are
 * fixed when the task is built. The background step lasts at least one second.
 */
package cn.elvetro.manga.logic;

import android.os.SystemClock;

import cn.elvetro.manga.util.BaseAsyncTask;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class LoadListTask extends BaseAsyncTask {
	private LoadListener listener;

	private int type;
	private int page;
	private String host;

	public interface LoadListener {
		public void onLoadStart();

		public void onLoadDone(ChapterStatusResponse result);
	}

	public LoadListTask(int type, int page) {
		this.type = type;
		this.page = page;

		// Token is captured now, so a later change to the session does not affect this task.
		this.host = UserSession.getInstance().getUserInfo().getToken();
	}

	protected ChapterStatusResponse loadInBackground(Void... params) {
		long start = SystemClock.elapsedRealtime();
		ChapterStatusResponse result = new ApiClient().unlockChapter(this.type, this.page, this.host);
		long elapsed = Math.abs(SystemClock.elapsedRealtime() - start);
		// keep the loading state visible for at least one second
		if (elapsed < 1000) {
			try {
				// Example: a call taking 300 ms sleeps 700 ms more; an interrupt ends the wait
				// early and still returns the result.
				Thread.sleep(1000 - elapsed);
			} catch (InterruptedException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}

		return result;
	}

	public void setListener(LoadListener listener) {
		this.listener = listener;
	}

	protected void deliverResult(ChapterStatusResponse result) {
		// Calls the superclass hook directly; calling this class's onPostExecute would loop back
		// here.
		super.onPostExecute(result);
		if (this.listener != null) {
			this.listener.onLoadDone(result);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (this.listener != null) {
			this.listener.onLoadStart();
		}
	}

	/**
	 * The raw base-class hooks below only cast and forward to the typed methods above.
	 */
	@Override
	protected Object doInBackground(Object[] params) {
		return loadInBackground((Void[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult((ChapterStatusResponse) result);
	}
}
