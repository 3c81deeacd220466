/*
 * Parses a user profile response into flat public fields, plus VIP status and image counts. Only
 * "ret" is required, and without it, or with malformed JSON, the result is null. When "info" is
 * missing, the profile fields keep their field initializers.
 */
package cn.elvetro.manga.logic;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailResult extends BaseResponse {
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
	public String firstTime = "";
	public String lastTime = "";
	public String version = "";
	public int balance = 0;
	public String banner;//头图链接
	public int topicImageNum;
    public int replyImageNum;
	public String vipActor;
	public int vipStatus;
	
	public static UserDetailResult parse(String body) {
		UserDetailResult rlt = new UserDetailResult();

		JSONObject json;
		try {
			json = new JSONObject(body);
			rlt.code = json.getInt("ret");

			if (json.has("info")) {
				JSONObject infoJson = json.getJSONObject("info");
				rlt.userId = JsonUtil.optInt(infoJson, "userid", 0);
				rlt.name = JsonUtil.optString(infoJson, "name", "");
				rlt.head = JsonUtil.optString(infoJson, "head", "");
				rlt.gender = JsonUtil.optInt(infoJson, "gender", 0);
				rlt.area = JsonUtil.optString(infoJson, "area", "");
				rlt.birthday = JsonUtil.optString(infoJson, "birthday", "");
				rlt.intro = JsonUtil.optString(infoJson, "intro", "");
				rlt.mask = JsonUtil.optInt(infoJson, "mask", 0);
				// favorCount and discount default to -1 when their keys are absent inside "info",
				// unlike the 0 in their initializers. So -1 means "info" came without the key, and
				// 0 can also mean there was no "info" at all.
				rlt.favorCount = JsonUtil.optInt(infoJson, "favorcount", -1);
				rlt.discount = JsonUtil.optInt(infoJson, "discount", -1);
				rlt.firstTime = JsonUtil.optString(infoJson, "firsttime", "");
				rlt.lastTime = JsonUtil.optString(infoJson, "lasttime", "");
				rlt.version = JsonUtil.optString(infoJson, "v", "");
				rlt.balance = JsonUtil.optInt(infoJson, "balance", 0);
				// banner defaults to "" here but stays null when "info" is absent, since the field
				// has no initializer.
				rlt.banner = JsonUtil.optString(infoJson, "banner", "");
				// vip is optional; without it, vipStatus stays 0 and vipActor stays null.
				JSONObject vipJson=JsonUtil.optJSONObject(infoJson, "vip");
				if(vipJson!=null){
					rlt.vipStatus=JsonUtil.optInt(vipJson, "status", 0);
					rlt.vipActor=JsonUtil.optString(vipJson, "actor","");
				}
				
			}
			// image counts are read from the top-level object, not from "info"
			rlt.topicImageNum=JsonUtil.optInt(json, "topic_image_num", 0);
			rlt.replyImageNum=JsonUtil.optInt(json, "reply_image_num", 0);
		} catch (JSONException e) {
			rlt = null;
		}

		return rlt;
	}
}
