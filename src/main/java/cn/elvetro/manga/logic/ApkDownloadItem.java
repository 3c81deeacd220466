package cn.elvetro.manga.logic;

import cn.elvetro.manga.util.Md5Util;

public class ApkDownloadItem extends AppInfo2 {
	public int downloadedBytes;
	public int retryCount;
	public String filePath;
	public boolean completed;
	
	public ApkDownloadItem() {
		super();
	}
	
	public ApkDownloadItem(AppInfo2 item) {
		this.appId = item.appId;
		this.packageName = item.packageName;
		this.name = item.name;
		// The source size is multiplied by 1024. For example, 2048 becomes 2097152.
		this.size = item.size * 1024;
		this.url = item.url;
		this.versionCode = item.versionCode;
		this.iconUrl = item.iconUrl;
		this.description = item.description;
		this.versionName = item.versionName;
		this.publishTime = item.publishTime;
		this.downloadedBytes = 0;
		this.retryCount = 0;
		// The file name is the MD5 of the URL, so the same URL always maps to the same file.
		this.filePath = String.format("%s%s.apk", AppPaths.getAppsDir(), Md5Util.md5(item.url));
		this.completed = false;
	}
}
