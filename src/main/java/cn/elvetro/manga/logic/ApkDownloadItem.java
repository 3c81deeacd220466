/*
 * Turns an AppInfo entry into a download record by copying its fields, starting progress and
 * retries at zero and picking a local file path.
 */
package cn.elvetro.manga.logic;

import cn.elvetro.manga.util.Md5Util;

public class ApkDownloadItem extends AppInfo {
	public int downloadedBytes;
	public int retryCount;
	public String filePath;
	public boolean completed;
	
	public ApkDownloadItem() {
		super();
	}
	
	public ApkDownloadItem(AppInfo item) {
		this.appId = item.appId;
		this.bootParam = item.bootParam;
		this.title = item.title;
		// The size is scaled by 1024, so an AppInfo size of 2048 becomes 2097152.
		this.size = item.size * 1024;
		this.downloadUrl = item.downloadUrl;
		this.json = item.json;
		this.logoUrl = item.logoUrl;
		this.text = item.text;
		this.picList = item.picList;
		this.index = item.index;
		this.downloadedBytes = 0;
		this.retryCount = 0;
		// The path is AppPaths.getAppsDir(), then Md5Util.md5 of the download URL, then ".apk",
		// with no separator inserted between them.
		this.filePath = String.format("%s%s.apk", AppPaths.getAppsDir(), Md5Util.md5(item.downloadUrl));
		this.completed = false;
	}
}
