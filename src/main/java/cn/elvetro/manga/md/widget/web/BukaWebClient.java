/*
 * Callback base used by BukaWebView: every method does nothing, and shouldOverrideUrl returns
 * false so that the view's own link handling runs.
 */
package cn.elvetro.manga.md.widget.web;

import android.webkit.WebView;

public class BukaWebClient {
	public void onHistoryUpdated(WebView view, String url, boolean isReload) {}
	public boolean shouldOverrideUrl(WebView view, String url) { return false;}
	public void onPageFinished(WebView view, String url) {}
	public void onTitleReceived(WebView view, String title) {}
	public void onProgressChanged(WebView view, int newProgress) {}
}
