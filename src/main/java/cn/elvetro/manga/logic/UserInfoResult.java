/*
 * Parses a basic user profile from the "info" object of a response; the "ret" code is required and
 * every profile field is optional. Malformed JSON or a missing "ret" returns null. Without "info",
 * the fields keep their initial values.
 */
package cn.elvetro.manga.logic;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoResult extends BaseResponse {
	public int userId = 0;
	public String name = "";
	public String head = "";
	public int gender = 0;
	public String area = "";
	public String birthday = "";
	public String intro = "";
	public int mask = 0;
	public int favorCount = 0;
	public int discount = 0;
	public String version = "";
	public int funds = 0;

	public static UserInfoResult parse(String body) {
		UserInfoResult rlt = new UserInfoResult();

		JSONObject json;
		try {
			json = new JSONObject(body);
			rlt.code = json.getInt("ret");

			if (json.has("info")) {
				// json is rebound to the inner object, and nothing more is read from the top level
				// after this.
				json = json.getJSONObject("info");
				rlt.userId = JsonUtil.optInt(json, "userid", 0);
				rlt.name = JsonUtil.optString(json, "name", "");
				rlt.head = JsonUtil.optString(json, "head", "");
				rlt.gender = JsonUtil.optInt(json, "gender", 0);
				rlt.area = JsonUtil.optString(json, "area", "");
				rlt.birthday = JsonUtil.optString(json, "birthday", "");
				rlt.intro = JsonUtil.optString(json, "intro", "");
				rlt.mask = JsonUtil.optInt(json, "mask", 0);
				// An absent favorcount or discount inside "info" becomes -1, while a missing
				// "info" leaves both at 0.
				rlt.favorCount = JsonUtil.optInt(json, "favorcount", -1);
				rlt.discount = JsonUtil.optInt(json, "discount", -1);
				rlt.version = JsonUtil.optString(json, "v", "");
				rlt.funds = JsonUtil.optInt(json, "funds", 0);
			}
		} catch (JSONException e) {
			rlt = null;
		}

		return rlt;
	}
}
