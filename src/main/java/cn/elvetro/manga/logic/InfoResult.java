/*
 * Parses a response holding a "ret" code, "msg" and a single "info" string, which is empty if
 * absent. Malformed JSON or a missing "ret" returns null.
 */
package cn.elvetro.manga.logic;

import java.io.Serializable;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoResult extends BaseResponse implements Serializable{
	public String info;

	public static InfoResult parse(String body) {
		InfoResult rlt = new InfoResult();
		try {
			JSONObject json = new JSONObject(body);
			rlt.code = json.getInt("ret");
			rlt.message = JsonUtil.optString(json, "msg", "");

			rlt.info = json.has("info") ? json.getString("info") : "";
		} catch (JSONException e) {
			rlt = null;
		}

		return rlt;
	}
}
