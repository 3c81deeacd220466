/*
 * Parses a page of users into FollowerInfo entries, along with a has-next flag. Malformed JSON or
 * a missing "ret" returns null, and users stays null when "items" is absent.
 */
package cn.elvetro.manga.logic;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListResult extends BaseResponse {
	public boolean hasNext = false;
	public FollowerInfo[] users;

	public static UserListResult parse(String body) {
		UserListResult rlt = new UserListResult();

		try {
			JSONObject json = new JSONObject(body);
			rlt.code = json.getInt("ret");

			if (json.has("hasnext"))
				rlt.hasNext = json.getInt("hasnext") == 1 ? true : false;

			if (json.has("items")) {
				JSONArray itemsJson = json.getJSONArray("items");

				if (itemsJson == null)
					return null;

				JSONObject item;

				int len = itemsJson.length();
				rlt.users = new FollowerInfo[len];

				for (int i = 0; i < len; i++) {
					// Each element must be an object; otherwise getJSONObject throws and the whole
					// page becomes null.
					item = itemsJson.getJSONObject(i);
					rlt.users[i] = new FollowerInfo();
					rlt.users[i].uid = JsonUtil.optInt(item, "uid", 0);
					rlt.users[i].avatar = JsonUtil.optString(item, "avatar", "");
					rlt.users[i].name = JsonUtil.optString(item, "name", "");
					rlt.users[i].version = JsonUtil.optString(item, "v", "");
					rlt.users[i].mask = JsonUtil.optInt(item, "mask", 0);
					rlt.users[i].gender = JsonUtil.optInt(item, "gender", 0);
					rlt.users[i].followers = JsonUtil.optInt(item, "followers", 0);
					rlt.users[i].following = JsonUtil
							.optInt(item, "following", 0);
					rlt.users[i].favorites = JsonUtil
							.optInt(item, "favorites", 0);
					// favorites and favoriteCount are both filled from the same "favorites" key.
					rlt.users[i].favoriteCount = JsonUtil
							.optInt(item, "favorites", 0);
					rlt.users[i].followed = JsonUtil.optInt(item, "followed", 0);
					rlt.users[i].articles = JsonUtil.optInt(item, "articles", 0);
				}
			}
		} catch (JSONException e) {
			rlt = null;
		}

		return rlt;
	}
}
