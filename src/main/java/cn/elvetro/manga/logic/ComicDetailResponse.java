/*
 * Reads the detail reply for a manga hosted elsewhere. Code and message are read as in
 * BaseResponse, each text field defaults to an empty string, and each entry of the links array
 * becomes one ChapterInfo, kept in array order.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

/**
 * Reply of func_getdetail_outside: a manga hosted on another site, with links to its chapters.
 */
public class ComicDetailResponse extends BaseResponse {
	/**
	 * One links entry: cid, title and url, with 0 or an empty string where a key is missing.
	 */
	public static class ChapterInfo {
		public int chapterId;
		public String chapterName;
		public String chapterUrl;
	}

	public String name = "";
	public String author = "";
	public String intro = "";
	public String logo = "";
	public String lastUp = "";
	public int lastUpCid;
	public String lastUpTime = "";
	public String siteInfo = "";
	public String tip = "";
	/**
	 * Starts empty, so a reply without links gives a zero-length array rather than null.
	 */
	public ChapterInfo[] chapters = new ChapterInfo[0];

	public static ComicDetailResponse parse(String jsonData) {
		if (TextUtils.isEmpty(jsonData)) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(jsonData);
			ComicDetailResponse response = new ComicDetailResponse();
			response.code = JsonUtil.optInt(obj, "ret", -1);
			response.message = JsonUtil.optString(obj, "msg", "");
			response.name = JsonUtil.optString(obj, "name", "");
			response.author = JsonUtil.optString(obj, "author", "");
			response.intro = JsonUtil.optString(obj, "intro", "");
			response.logo = JsonUtil.optString(obj, "logo", "");
			response.lastUp = JsonUtil.optString(obj, "lastup", "");
			response.lastUpCid = JsonUtil.optInt(obj, "lastupcid", 0);
			response.lastUpTime = JsonUtil.optString(obj, "lastuptime", "");
			response.siteInfo = JsonUtil.optString(obj, "site", "");
			response.tip = JsonUtil.optString(obj, "tip", "");
			JSONArray links = JsonUtil.optJSONArray(obj, "links");
			if (links != null) {
				// Sized from links so that chapters[i] matches links[i]; for example, three links
				// fill chapters[0] to chapters[2].
				response.chapters = new ChapterInfo[links.length()];
				for (int i = 0; i < links.length(); i++) {
					// Throws when an entry is not an object, and the catch below then returns null
					// for the whole reply, not a partial list.
					JSONObject o = links.getJSONObject(i);
					ChapterInfo chapter = new ChapterInfo();
					chapter.chapterId = JsonUtil.optInt(o, "cid", 0);
					chapter.chapterName = JsonUtil.optString(o, "title", "");
					chapter.chapterUrl = JsonUtil.optString(o, "url", "");
					response.chapters[i] = chapter;
				}
			}
			return response;
		} catch (JSONException e) {
			return null;
		}
	}
}
