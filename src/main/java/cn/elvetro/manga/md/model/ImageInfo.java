/*
 * Reads a picture's URL and pixel size from a JSON object, with missing fields defaulting to an
 * empty URL and zero.
 */
package cn.elvetro.manga.md.model;

import cn.elvetro.manga.util.FileNameUtil;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

public class ImageInfo {
	public String url;
	public int width;
	public int height;
	
	public static ImageInfo parse(JSONObject object) {
		ImageInfo imageInfo = new ImageInfo();
		String str = JsonUtil.optString(object, "url", "");
		// Only webp == 1 rewrites the extension. Any other value keeps the URL as sent.
		int webp = JsonUtil.optInt(object, "webp", 0);
		imageInfo.url = webp == 1 ? FileNameUtil.replaceExtension(str, "webp") : str;
		// A missing size reads as 0, so callers can't tell it apart from a real zero.
		imageInfo.width = JsonUtil.optInt(object, "width", 0);
		imageInfo.height = JsonUtil.optInt(object, "height", 0);
		return imageInfo;
	}
}
