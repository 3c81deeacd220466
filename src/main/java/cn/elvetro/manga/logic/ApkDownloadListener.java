/*
 * Turns a download's lifecycle into notifications and an install step. At start it cancels any
 * notice under the same id and shows a fresh one. When it finishes with error 0, it looks up the
 * package file at a path derived from the URL, installs it and reports a statistic. Any other
 * error shows a failure notice instead.
 */
package cn.elvetro.manga.logic;

import android.content.Context;

import cn.elvetro.manga.service.DownloadContracts;
import cn.elvetro.manga.ui.NotificationHelper;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.Md5Util;
import cn.elvetro.manga.util.PackageUtils;

public class ApkDownloadListener implements DownloadContracts.DownloadCallback {
	private int notifyId;
	private String title;
	private Context context;

	public ApkDownloadListener(Context context, int notifyId, String title) {
		this.notifyId = notifyId;
		this.title = title;

		// Keeps the application context, so the listener does not hold on to a short-lived
		// activity.
		this.context = context.getApplicationContext();
	}

	@Override
	public void onDownloadStart(String url) {
		NotificationHelper.cancelNotification(context, notifyId);
		NotificationHelper.showDownloadNotice(context, notifyId, title, 1);
	}

	@Override
	public void onDownloadFinished(String url, int error) {
		NotificationHelper.cancelNotification(context, notifyId);

		if (error == 0) {
			// Path is the apps directory, then the MD5 of the URL, then ".apk", so the same URL
			// always maps to the same file name.
			String targetFile = String.format("%s%s.apk", AppPaths.getAppsDir(), Md5Util.md5(url));
			if (FileUtils.hasContent(targetFile)) {
				PackageUtils.installApk(context, targetFile);
				// The reporter is attached only around this single report and detached right after
				// it.
				StatReporter.getInstance().attach(context);
				StatEvents.reportApp(notifyId, 4, 0);
				StatReporter.getInstance().detach();
			}
		} else {
			NotificationHelper.showDownloadNotice(context, notifyId, title, 2);
		}
	}

	@Override
	public boolean onDownloadProgress(String url, int downloadedSize, int totalSize) {
		// Always returns true and ignores the sizes.
		return true;
	}
}
