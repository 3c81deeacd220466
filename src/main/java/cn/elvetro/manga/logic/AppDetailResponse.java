/*
 * Parses an app-detail JSON reply into a flat object whose fields start at neutral defaults and
 * are overwritten from the nested info object. parseDetail needs a numeric top-level ret and then
 * copies each detail field through a JsonUtil helper, each call passing its own fallback value.
 * The pics entries become two parallel URL arrays. Any JSONException, such as a missing ret or a
 * pics element that is not an object, throws away the partly built object, and the method returns
 * null.
 */
package cn.elvetro.manga.logic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

public class AppDetailResponse extends BaseResponse {
	public String title = "";
	public String name = "";
	public String downloadUrl = "";
	public String logo = "";
	public String infoMessage = "";
	public int size = 0;
	public String developer = "";
	public String intro = "";
	public String bootParam = "";
	public long crc = 0;
	public String versionName = "";
	/**
	 * Has no initializer, so it stays at the int default of 0 when the reply has no info object.
	 */
	public int appId;
	public int versionCode = 0;
	/**
	 * Parallel with thumbUrls: index i in both arrays comes from the same pics entry. Both stay
	 * null when info or pics is absent.
	 */
	public String[] picUrls;
	public String[] thumbUrls;

	public int ding;
	public int cai;

	public boolean commentClosed = false;
	public String commentTips = "";

	public static AppDetailResponse parseDetail(String jsonStr) {

		AppDetailResponse response = null;
		try {
			response = new AppDetailResponse();
			JSONObject obj = new JSONObject(jsonStr);
			// getInt throws when ret is missing or not numeric, so such a reply yields null rather
			// than a response.
			response.code = obj.getInt("ret");
			if (obj.has("info")) {
				JSONObject infoObj = obj.getJSONObject("info");
				response.appId = JsonUtil.optInt(infoObj, "appid", 0);
				response.title = JsonUtil.optString(infoObj, "title", "");
				response.name = JsonUtil.optString(infoObj, "name", "");
				response.downloadUrl = JsonUtil
						.optString(infoObj, "downurl", "");
				response.logo = JsonUtil.optString(infoObj, "logo", "");
				response.infoMessage = JsonUtil
						.optString(infoObj, "message", "");
				response.size = JsonUtil.optInt(infoObj, "size", 0);
				response.developer = JsonUtil.optString(infoObj, "dev", "");
				response.intro = JsonUtil.optString(infoObj, "intro", "");
				response.bootParam = JsonUtil.optString(infoObj, "bootparam",
						"");
				response.crc = JsonUtil.optLong(infoObj, "crc", 0);
				// Math.abs stores each count as a magnitude, so a ding value of -12 is kept as 12.
				response.ding = Math.abs(JsonUtil.optInt(infoObj, "ding", 0));
				response.cai = Math.abs(JsonUtil.optInt(infoObj, "cai", 0));
				response.versionName = JsonUtil
						.optString(infoObj, "vername", "");
				response.versionCode = JsonUtil.optInt(infoObj, "vercode", 0);
				// Only the exact value 1 closes comments. A value of 0 or 2, or a missing key,
				// leaves them open.
				response.commentClosed = JsonUtil.optInt(infoObj,
						"commentclosed", 0) == 1;
				response.commentTips = JsonUtil.optString(infoObj,
						"commenttips", "");
				if (infoObj.has("pics")) {
					JSONArray pictureArray = infoObj.getJSONArray("pics");
					// Both arrays are sized from the same length so that each index matches one
					// picture entry. An empty pics array gives two zero-length arrays.
					response.thumbUrls = new String[pictureArray.length()];
					response.picUrls = new String[pictureArray.length()];
					for (int i = 0; i < pictureArray.length(); i++) {
						String thumbUrl = JsonUtil.optString(
								pictureArray.getJSONObject(i), "thumb", "");
						String picUrl = JsonUtil.optString(
								pictureArray.getJSONObject(i), "pic", "");
						response.thumbUrls[i] = new String(thumbUrl);
						response.picUrls[i] = new String(picUrl);
					}
				}
			}
		} catch (JSONException e) {
			response = null;
		}
		return response;
	}
}
