/*
 * Runs the network checks on a worker thread and adds one line per result on the UI thread through
 * post. init must run before startTest, setDividerColor or any report, since it creates the list
 * the lines go in. Each step checks stopped before the next one. report drops results from a
 * thread that is no longer the current worker, so a stopped or restarted test adds no old lines.
 * release stops the test and clears the views.
 */
package cn.elvetro.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.elvetro.manga.logic.NetworkDiagnostics;
import cn.elvetro.manga.ui.R;

/**
 * The network test: runs NetworkDiagnostics step by step on a worker thread and lists each
 * step's result as it comes.
 */
public class ViewNetConnectTest extends ScrollView {
	private LinearLayout lines;
	/**
	 * worker and stopped are volatile because the worker thread reads them while the UI thread
	 * changes them.
	 */
	private volatile Thread worker;
	private volatile boolean stopped;

	public ViewNetConnectTest(Context context) {
		super(context);
	}

	public ViewNetConnectTest(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init() {
		lines = new LinearLayout(getContext());
		lines.setOrientation(LinearLayout.VERTICAL);
		// 12 dp in pixels, e.g. 24 px at density 2.0.
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		lines.setPadding(pad, pad, pad, pad);
		addView(lines);
	}

	/** Draws a line of this colour between the listed steps. */
	public void setDividerColor(int colorRes) {
		lines.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		android.graphics.drawable.GradientDrawable line = new android.graphics.drawable.GradientDrawable();
		line.setColor(getResources().getColor(colorRes));
		line.setSize(1, 1);
		lines.setDividerDrawable(line);
	}

	public void startTest(final int mid, final int cid) {
		// Ends any earlier run first; lines it still posts then fail the from != worker check.
		stopTest();
		// Reset after stopTest, which set it to true, so the new run goes on.
		stopped = false;
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				NetworkDiagnostics diag = new NetworkDiagnostics();
				diag.init(getContext().getApplicationContext());
				report(R.string.netTestDevice, diag.getDeviceInfo());
				if (stopped) return;
				report(R.string.netTestOnline, result(diag.isNetworkOnline()));
				if (stopped) return;
				NetworkDiagnostics.IpInfo ip = diag.fetchIpInfo();
				report(R.string.netTestIp, ip == null ? getContext().getString(R.string.netTestFail) : ip.toString());
				if (stopped) return;
				NetworkDiagnostics.TestIndexResult index = diag.fetchTestIndex();
				// opened with no chapter (from a loading box), it tries the chapter the server names
				boolean own = mid != 0 || index == null;
				// own is also true when the index could not be fetched, so index is never read
				// while null.
				report(R.string.netTestIndex, result(diag.testDownloadService(own ? mid : index.testIndexMid,
						own ? cid : index.testIndexCid)));
				if (stopped) return;
				// The image copy test needs the server index; without it this step is reported as
				// failed.
				report(R.string.netTestImage, result(index != null && diag.testImageCopy(index.testImage)));
				if (stopped) return;
				report(R.string.netTestSdCard, result(diag.canWriteSdCard()));
			}
		}, "net-test");
		worker.start();
	}

	private String result(boolean ok) {
		return getContext().getString(ok ? R.string.netTestOk : R.string.netTestFail);
	}

	private void report(final int titleRes, final String value) {
		// Remembers which run posted this line so it can be told apart from a later run's lines.
		final Thread from = Thread.currentThread();
		post(new Runnable() {
			@Override
			public void run() {
				// Also skips lines that arrive after release, which sets lines to null.
				if (lines == null || stopped || from != worker) {
					return;
				}
				TextView line = new TextView(getContext());
				line.setText(getContext().getString(titleRes) + "：" + value);
				lines.addView(line);
			}
		});
	}

	public void stopTest() {
		stopped = true;
		if (worker != null) {
			// Even if the current step does not react to the interrupt, the stopped flag ends the
			// run at the next step boundary.
			worker.interrupt();
			worker = null;
		}
	}

	public void release() {
		stopTest();
		removeAllViews();
		lines = null;
	}
}
