/*
 * Parses a discussion-topic JSON reply into message arrays, posting restrictions and paging flags.
 * ret is required. The other top-level keys are read only when present, and their fields keep
 * their defaults otherwise. ChatMessage.fromJson turns the entries of ctt and hot_topics.items
 * into ChatMessage objects, and any JSONException makes parseTopics return null.
 */
package cn.elvetro.manga.logic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

public class TopicResponse extends BaseResponse {
	public ChatMessage[] contents = null;
	public ChatMessage[] hotTopics = null;
	public boolean hasMoreHotTopics = false;
	public boolean hasNext = false;
	public int postRestrict = 0;
	public boolean locked = false;
	public String lockedMessage = "";

	public boolean allowImage;

	public String allowImageTip;

	public static TopicResponse parseTopics(String jsonStr) {
		TopicResponse response = null;
		try {
			response = new TopicResponse();
			JSONObject obj = new JSONObject(jsonStr);
			response.code = obj.getInt("ret");
			response.message = JsonUtil.optString(obj, "msg", "");
			if (obj.has("postrestrict")) {
				response.postRestrict = obj.getInt("postrestrict");
			}

			if (obj.has("locked")) {
				response.locked = obj.getInt("locked") == 1;
			}
			if (obj.has("lockedmsg")) {
				response.lockedMessage = obj.getString("lockedmsg");
			}

			// Images are allowed unless the reply sends a value other than 1, and a missing
			// allowimage counts as 1.
			response.allowImage = JsonUtil.optInt(obj, "allowimage", 1) == 1;
			response.allowImageTip = JsonUtil.optString(obj, "allowimage_tip",
					"");

			if (obj.has("ctt")) {
				JSONArray contentArray = obj.getJSONArray("ctt");
				if (contentArray == null) {
					return null;
				} else {
					int count = contentArray.length();
					response.contents = new ChatMessage[count];
					for (int i = 0; i < count; i++) {
						// Each element is fetched through JsonUtil.optJSONObject and passed
						// straight to ChatMessage.fromJson, with no check in between.
						response.contents[i] = ChatMessage
								.fromJson(JsonUtil.optJSONObject(contentArray,
										i));
					}
				}
			}

			if (obj.has("hot_topics")) {
				JSONObject hotObj = obj.getJSONObject("hot_topics");
				if (hotObj.has("items")) {
					JSONArray itemArray = hotObj.getJSONArray("items");
					int count = itemArray.length();
					response.hotTopics = new ChatMessage[count];
					for (int i = 0; i < count; i++) {
						response.hotTopics[i] = ChatMessage
								.fromJson(JsonUtil.optJSONObject(itemArray, i));
					}
				}
				if (hotObj.has("more")) {
					// Only the value 1 marks that more hot topics exist, and the flag stays false
					// when more is absent.
					response.hasMoreHotTopics = hotObj.getInt("more") == 1;
				}
			}

			if (obj.has("hasnext")) {
				// Only the value 1 sets hasNext. Any earlier failure has already returned null
				// before this flag is read.
				response.hasNext = obj.getInt("hasnext") == 1;
			}
		} catch (JSONException e) {
			response = null;
		}

		return response;
	}
}
