/*
 * Parses a user profile reply: status code and message, a UserProfile built from the "info" object
 * with VIP and verification data, activity counts and a follow flag, plus image limits from the
 * top level. Without "info", userInfo stays null and the counts stay 0. A JSON error returns null
 * instead of a partial result.
 */
package cn.elvetro.manga.md.model;

import android.text.TextUtils;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.JsonUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoResult extends BaseResponse {
	public UserProfile userInfo;
	public int favoriteCount;
	public int commentCount;
	public int articleCount;
	public int contributeCount;
	public boolean followed;
	public int topicImageNum;
	public int replyImageNum;
	public int maskFlag;
	
	public static UserInfoResult parse(String jsonData) {
		UserInfoResult result;
		try {
			result = new UserInfoResult();
			// Unlike the other result parsers there is no empty check first; an empty string makes
			// this constructor throw, which returns null through the catch.
			JSONObject object = new JSONObject(jsonData);
			result.code = JsonUtil.optInt(object, "ret", -1);
			result.message = JsonUtil.optString(object, "msg", "");
			if (object.has("info")) {
				// getJSONObject throws when "info" is present but not an object, so that case also
				// returns null.
				JSONObject infoObject = object.getJSONObject("info");
				UserProfile userInfo = new UserProfile();
				userInfo.userId = JsonUtil.optInt(infoObject, "userid", 0);
				userInfo.banner = JsonUtil.optString(infoObject, "banner", "");
				userInfo.head = JsonUtil.optString(infoObject, "head", "");
				userInfo.name = JsonUtil.optString(infoObject, "name", "");
				userInfo.intro = JsonUtil.optString(infoObject, "intro", "");
				userInfo.following =JsonUtil.optInt(infoObject, "following", 0);
				userInfo.followers =JsonUtil.optInt(infoObject, "followers", 0);
				userInfo.gender =JsonUtil.optInt(infoObject, "gender", 0);
				userInfo.birthday =JsonUtil.optString(infoObject, "birthday", "");
				userInfo.area =JsonUtil.optString(infoObject, "area", "");
				
				JSONObject vipObject = JsonUtil.optJSONObject(infoObject, "vip");
				if (vipObject != null) {
					userInfo.vipStatus = JsonUtil.optInt(vipObject, "status", 0);
					userInfo.vipActor = JsonUtil.optString(vipObject, "actor", "");
				}
				
				String str = JsonUtil.optString(infoObject, "v", "");
				// A non-empty "v" marks the user verified and keeps its text; an empty or missing
				// one leaves verifyText unset.
				if (!TextUtils.isEmpty(str)) {
					userInfo.verified = true;
					userInfo.verifyText = str;
				} else {
					userInfo.verified = false;
				}
				
				result.userInfo = userInfo;
				
				result.favoriteCount = JsonUtil.optInt(infoObject, "favorites", 0);
				result.commentCount = JsonUtil.optInt(infoObject, "comments", 0);
				result.articleCount = JsonUtil.optInt(infoObject, "articles", 0);
				result.contributeCount = JsonUtil.optInt(infoObject, "contributes", 0);
				
				if (infoObject.has("followed")) {
					// Read only when the key exists; a positive number means followed, and a value
					// that is not an int throws and discards the result.
					result.followed = infoObject.getInt("followed") > 0;
				}
				
				result.maskFlag = JsonUtil.optInt(infoObject, "mask", 0);
			}
			
			// These two limits come from the top level, so they are set even when "info" is
			// missing.
			result.topicImageNum = JsonUtil.optInt(object, "topic_image_num", 0);
			result.replyImageNum = JsonUtil.optInt(object, "reply_image_num", 0);
		} catch (JSONException e) {
			ThrowableExtension.printStackTrace(e);
			result = null;
		}
		return result;
	}
}
