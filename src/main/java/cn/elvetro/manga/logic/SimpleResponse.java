/*
 * Parses a reply in which only the ret code matters. A missing ret leaves code unset, while null,
 * empty or malformed text yields null.
 */
package cn.elvetro.manga.logic;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleResponse extends BaseResponse {
	public static SimpleResponse parseSimple(String jsonStr) {
		SimpleResponse response = null;

		if (jsonStr == null || jsonStr.equals(""))
			return response;

		try {
			response = new SimpleResponse();
			JSONObject obj = new JSONObject(jsonStr);
			if (obj.has("ret")) {
				response.code = obj.getInt("ret");
			}
		} catch (JSONException e) {
			response = null;
		}
		return response;
	}
}
