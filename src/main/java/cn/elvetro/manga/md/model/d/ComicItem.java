/*
 * Holds one comic entry read from a JSON object. The constructor combines the logo directory and
 * file name into a single stored path and copies the other keys into fields, using 0, "" or false
 * when a key has no value.
 */
package cn.elvetro.manga.md.model.d;

import cn.elvetro.manga.util.JsonUtil;
import cn.elvetro.manga.util.ImagePathUtil;

import org.json.JSONObject;

/**
 * 漫画对象
 * 
 */
public class ComicItem {
	public int id;
	public String name;
	public String logo;
	public String lastUpdate;
	public String author;
	public int rate;
	public int type;
	public boolean finished;

	public ComicItem() {

	}

	public ComicItem(JSONObject obj) {
		String logoDir = JsonUtil.optString(obj, "logodir", "");
		String logoName = JsonUtil.optString(obj, "logo", "");
		// The directory goes through ensureTrailingSlash and is then joined with the "logo" value
		// by appendImageNameLowMemory; logo stores that result, not the raw key.
		logoDir = ImagePathUtil.ensureTrailingSlash(logoDir);
		String realLogoName = ImagePathUtil
				.appendImageNameLowMemory(logoDir, logoName);
		this.logo = realLogoName;
		this.name = JsonUtil.optString(obj, "name", "");
		this.author = JsonUtil.optString(obj, "author", "");
		this.lastUpdate = JsonUtil.optString(obj, "lastup", "");
		// Only a "finish" value of exactly 1 counts as finished; 0, 2 or a missing key all give
		// false.
		this.finished = JsonUtil.optInt(obj, "finish", 0) == 1;
		this.rate = JsonUtil.optInt(obj, "rate", 0);
		this.id = JsonUtil.optInt(obj, "mid", 0);
		this.type = JsonUtil.optInt(obj, "type", 0);
	}
}
