/*
 * Maps one JSON object for a comic listing card onto fields, with "" or 0 for missing keys.
 */
package cn.elvetro.manga.md.model;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

public class ComicCard {
	public int day;
	public int mangaId;
	public String title;
	public String cover;
	public String genre;
	public String summary;
	public String lastUpdate;
	public String subtitle;
	public int picWidth;
	public int picHeight;
	
	public static ComicCard parse(JSONObject object) {
		// Always returns a new card, never null.
		ComicCard comic = new ComicCard();
		comic.day = JsonUtil.optInt(object, "day", 0);
		comic.mangaId = JsonUtil.optInt(object, "mid", 0);
		comic.title = JsonUtil.optString(object, "title", "");
		// JSON keys differ from field names: "pic" fills cover, "mid" fills mangaId and "lastup"
		// fills lastUpdate, so renaming either side must keep this mapping.
		comic.cover = JsonUtil.optString(object, "pic", "");
		comic.genre = JsonUtil.optString(object, "genre", "");
		comic.summary = JsonUtil.optString(object, "summary", "");
		comic.lastUpdate = JsonUtil.optString(object, "lastup", "");
		comic.subtitle = JsonUtil.optString(object, "subtitle", "");
		comic.picWidth = JsonUtil.optInt(object, "pic_width", 0);
		comic.picHeight = JsonUtil.optInt(object, "pic_height", 0);
		return comic;
	}
}
