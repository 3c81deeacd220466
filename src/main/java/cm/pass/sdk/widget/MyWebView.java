/*
 * A WebView with a thin progress bar pinned to the top of its visible area, and a progress bar
 * that keeps creeping forward on its own. Both constructors keep the application context and call
 * initWebView. initWebView inflates the bar, adds it as a child, installs ProgressChromeClient and
 * a logging client, and enables JavaScript, DOM storage and a private database directory.
 * MyWebView and ProgressChromeClient share one AtomicBoolean. The chrome client sets it at 100
 * percent to stop the creeping, and loadUrl clears it so the next page animates again.
 */
package cm.pass.sdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import cm.pass.sdk.utils.ResourceIds;
import cm.pass.sdk.utils.SdkLog;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class MyWebView extends WebView {
	private Context appContext;
	private String tag = "MyWebView";
	private ProgressBar progressBar;
	private AtomicBoolean progressCompleted = new AtomicBoolean(false);

	public MyWebView(Context cx, AttributeSet attrs) {
		super(cx, attrs);
		appContext = cx.getApplicationContext();
		initWebView(cx);
	}

	private void initWebView(Context cx) {
		DisplayMetrics metrics = new DisplayMetrics();
		metrics = getResources().getDisplayMetrics();
		// Inflated with no parent, so the layout file's own params are dropped and the absolute
		// params set next decide size and place.
		progressBar = (ProgressBar) LayoutInflater.from(cx).inflate(
				ResourceIds.getLayoutId(appContext, "umcsdk_webview_progressbar"), null);
		// Full width, 3 density-independent pixels tall, at x 0 and y 0; on a screen of density
		// 2.0 that is 6 pixels.
		LayoutParams absLayoutParams = new AbsoluteLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, (int) (3 * metrics.density), 0, 0);
		progressBar.setLayoutParams(absLayoutParams);
		this.addView(progressBar);

		this.setVerticalScrollBarEnabled(true);
		this.setHorizontalScrollBarEnabled(false);
		this.setWebChromeClient(new ProgressChromeClient(progressBar,
				progressCompleted));
		this.setWebViewClient(new MyWebViewClient());

		WebSettings settings = getSettings();
		settings.setUseWideViewPort(true);
		settings.setSupportZoom(true);
		settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setDatabaseEnabled(true);
		// Database files go in the application's private directory returned by getDir for the name
		// databases.
		final String dbPath = appContext.getDir("databases", Context.MODE_PRIVATE).getPath();
		settings.setDatabasePath(dbPath);
		settings.setDomStorageEnabled(true);
	}

	public MyWebView(Context cx) {
		super(cx);
		appContext = cx.getApplicationContext();
		initWebView(cx);
	}

	public void loadUrl(String url) {
		super.loadUrl(url);
		// Clears the shared loaded flag so the timer of the next load may advance the bar again;
		// compareAndSet leaves it false if it already was.
		progressCompleted.compareAndSet(true, false);
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			SdkLog.debug(tag, "onLoadResource:" + url);
		}

		public void onPageFinished(WebView view, String url) {
			SdkLog.info(tag, "onPageFinished url:" + url);
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			SdkLog.info(tag, "onPageStarted url" + url);
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			SdkLog.info(tag, "OverrideUrlLoading url" + url);
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		SdkLog.debug("", "onDetachedFromWindow:");
		stopLoading();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The bar's absolute position follows the scroll offset: scrolling to t 400 places it at y
		// 400, the top edge of what is on screen.
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) progressBar
				.getLayoutParams();
		params.x = l;
		params.y = t;
		progressBar.setLayoutParams(params);
		super.onScrollChanged(l, t, oldl, oldt);
	}

	/**
	 * Moves the bar from the page's reported progress and, between reports, with a timer that
	 * advances it by itself. It holds the bar weakly, and every use checks the reference first.
	 */
	public static class ProgressChromeClient extends WebChromeClient {
		private WeakReference<ProgressBar> progressRef;
		private Timer progressTimer;
		private int progress;
		private int initialStep = 10;
		/**
		 * step equal to initialStep marks the start of a load. Only then does a report start a new
		 * timer, and a finished load resets step to it.
		 */
		private int step = initialStep;
		private int period = 100;
		private AtomicBoolean pageLoaded;

		public ProgressChromeClient(ProgressBar progressBar,
				AtomicBoolean pageLoaded) {
			progressRef = new WeakReference<ProgressBar>(progressBar);
			this.pageLoaded = pageLoaded;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			SdkLog.debug("", "onProgressChanged: " + newProgress);
			if (progressRef.get() == null) {
				return;
			}
			// At 100 the timer stops, step returns to its start value for the next page, the
			// shared flag is set and the bar is hidden.
			if (newProgress == 100) {
				step = initialStep;
				pageLoaded.compareAndSet(false, true);
				if (progressTimer != null) {
					progressTimer.cancel();
				}
				progressRef.get().setVisibility(View.GONE);
			} else if (step == initialStep) {
				progressRef.get().setVisibility(View.VISIBLE);
				progressRef.get().setProgress(newProgress);
				progress = newProgress + step;
				if (progressTimer != null) {
					progressTimer.cancel();
				}
				progressTimer = new Timer();
				// Every 100 ms the bar is set to progress, then step drops by one down to 1 and is
				// added. From a report of 20 the bar shows 30, 39, 47, 54, 60, 65, 69, 72, 74, 75,
				// then rises by one per tick to 89. After that, ticks do nothing.
				progressTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// 进度到90后，不再自动更新
						if (progress >= 90 || pageLoaded.get()) {
							return;
						}
						SdkLog.debug("", "progress:" + progress);
						if (null != progressRef.get()) {
							progressRef.get().setProgress(progress);
						}
						if (step > 1) {
							step--;
						}
						progress += step;
					}
				}, period, period);
			}
			super.onProgressChanged(view, newProgress);
		}
	}
}
