/*
 * Parses a reply with a required ret and an optional msg, and copies msg into both message3 and
 * the inherited message field.
 */
package cn.elvetro.manga.logic;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageResponse extends BaseResponse {
	/**
	 * 提示消息
	 */
	public String message3;

	/**
	 * 解析回应数据
	 */
	public static MessageResponse parse(String jsonData) {
		MessageResponse response = new MessageResponse();
		try {
			JSONObject jsonObj = new JSONObject(jsonData);

			response.code = jsonObj.getInt("ret");
			// Without msg, message3 and message both keep their initial values.
			if (jsonObj.has("msg")) {
				response.message3 = jsonObj.getString("msg");
				response.message = response.message3;
			}
		} catch (JSONException e) {
			// A missing ret or malformed JSON returns null.
			response = null;
		}
		return response;
	}
}
