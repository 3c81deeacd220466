/*
 * Parses the update-check JSON into a response with two nested holders. Each field keeps its
 * initial value when its key or enclosing object is missing, so a parsed response never holds null
 * fields.
 */
package cn.elvetro.manga.logic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

/**
 * Reply of ver.php: the latest build and the download pause default.
 */
public class UpdateCheckResponse {
	public static class Defaults {
		/**
		 * Also the fallback when "defaults" is present but has no "value".
		 */
		public int value = 1000;
	}

	public static class VersionInfo {
		public int versionCode;
		public String versionName = "";
		public int fileSize;
		public String md5 = "";
		public String downloadUrl = "";
		/**
		 * Starts as an empty array rather than null, so callers can loop over it even when no
		 * changelog arrives.
		 */
		public String[] changeLogs = new String[0];
	}

	public Defaults defaults = new Defaults();
	public VersionInfo info = new VersionInfo();

	/**
	 * Null for empty or malformed input.
	 */
	public static UpdateCheckResponse parse(String jsonData) {
		if (jsonData == null || jsonData.equals("")) {
			return null;
		}
		try {
			// Text that is not a JSON object throws here and ends in the null return below.
			JSONObject obj = new JSONObject(jsonData);
			UpdateCheckResponse response = new UpdateCheckResponse();
			JSONObject defs = JsonUtil.optJSONObject(obj, "defaults");
			if (defs != null) {
				response.defaults.value = JsonUtil.optInt(defs, "value", 1000);
			}
			JSONObject info = JsonUtil.optJSONObject(obj, "info");
			if (info != null) {
				response.info.versionCode = JsonUtil.optInt(info, "ver", 0);
				response.info.versionName = JsonUtil.optString(info, "vername", "");
				response.info.fileSize = JsonUtil.optInt(info, "size", 0);
				response.info.md5 = JsonUtil.optString(info, "md5", "");
				response.info.downloadUrl = JsonUtil.optString(info, "url", "");
				JSONArray logs = JsonUtil.optJSONArray(info, "changelog");
				if (logs != null) {
					// The array is sized from the JSON array, so an empty changelog gives a
					// zero-length array.
					response.info.changeLogs = new String[logs.length()];
					for (int i = 0; i < logs.length(); i++) {
						response.info.changeLogs[i] = logs.getString(i);
					}
				}
			}
			return response;
		} catch (JSONException e) {
			// Drops any partly filled response, so callers see either a whole parse or null.
			return null;
		}
	}
}
