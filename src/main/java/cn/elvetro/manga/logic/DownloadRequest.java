package cn.elvetro.manga.logic;

import android.graphics.Bitmap;

/**
 * One picture queued in BitmapDownloader: path is the local file, flag asks to refresh the cached
 * copy, and bitmap holds the decoded result.
 */
public class DownloadRequest {
	public String key;
	public String url;
	public String path;
	public boolean flag;
	public Bitmap bitmap;

	public DownloadRequest(String key, String url, String path, boolean flag) {
		this.key = key;
		this.url = url;
		this.path = path;
		this.flag = flag;
	}
}
