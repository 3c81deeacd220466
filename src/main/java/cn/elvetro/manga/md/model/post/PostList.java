/*
 * Parses a paged post list from JSON into PostItem objects, each of which may hold a PostTopic and
 * a quoted PostReply. Every level reads its keys with JsonUtil defaults, so missing keys become 0
 * or "". Thumbnail URLs are rewritten to a webp extension when their webp flag is 1. A malformed
 * document or entry is not reported to the caller: the JSONException is printed and the partly
 * filled list is returned.
 */
package cn.elvetro.manga.md.model.post;

import android.text.TextUtils;

import cn.elvetro.manga.util.FileNameUtil;
import cn.elvetro.manga.util.JsonUtil;
import cn.elvetro.manga.logic.BaseResponse;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostList extends BaseResponse {
	public PostItem items[];
	public boolean hasNext;

	public static PostList parse(String jsonString) {
		// Only null or empty input yields null; any other text produces a PostList, even when it
		// is not valid JSON.
		if (TextUtils.isEmpty(jsonString)) {
			return null;
		}

		PostList postList = new PostList();
		try {
			JSONObject jsonObject = new JSONObject(jsonString);

			// A missing ret key leaves code at -1.
			postList.code = JsonUtil.optInt(jsonObject, "ret", -1);
			// hasNext is true only for the number 1; for example, 0, 2 or an absent key all give
			// false.
			postList.hasNext = (1 == JsonUtil.optInt(jsonObject, "hasnext", 0));

			JSONArray itemArray = JsonUtil.optJSONArray(jsonObject, "items");
			if (itemArray != null) {
				int nCount = itemArray.length();
				postList.items = new PostItem[nCount];
				for (int i = 0; i < nCount; i++) {
					// getJSONObject throws when entry i is not an object, and the catch below then
					// ends parsing, leaving this slot and every later one null.
					JSONObject objItem = itemArray.getJSONObject(i);
					PostItem postItem = new PostItem();
					postItem.parentId = JsonUtil.optInt(objItem, "parent", 0);
					postItem.id = JsonUtil.optInt(objItem, "disid", 0);
					postItem.floor = JsonUtil.optInt(objItem, "floor", 0);
					postItem.userId = JsonUtil.optInt(objItem, "userid", 0);
					postItem.userName = JsonUtil.optString(objItem, "name", "");
					postItem.avatarUrl = JsonUtil.optString(objItem, "head", "");
					postItem.vip = JsonUtil.optString(objItem, "vip", "");
					postItem.time = JsonUtil.optString(objItem,
							"timeintext", "");
					postItem.content = JsonUtil.optString(objItem, "text", "");
					postItem.title = JsonUtil.optString(objItem, "title", "");
					postItem.verifiedText = JsonUtil.optString(objItem, "v", "");
					postItem.vipType = JsonUtil.optInt(objItem, "vip_status",0);
					postItem.vipTitle = JsonUtil.optString(objItem, "actor", "");
					JSONArray thumbnails = JsonUtil.optJSONArray(objItem,"thumbnails");
					if (thumbnails != null) {
						int thumbnailCount = thumbnails.length();
						postItem.thumbs = new String[thumbnailCount];
						for (int j = 0; j < thumbnailCount; j++) {
							JSONObject objThumbnail = thumbnails.getJSONObject(j);
							boolean useWebp = (1 == JsonUtil.optInt(objThumbnail, "webp", 0));
							String thumbnailString = JsonUtil.optString(objThumbnail, "url", "");
							// With webp set to 1, the url is passed through
							// FileNameUtil.replaceExtension with "webp"; with webp 0 or absent,
							// the url is kept as given.
							postItem.thumbs[j] = (useWebp ? FileNameUtil.replaceExtension(thumbnailString, "webp") : thumbnailString);
						}
					}
					postItem.pendantUrl = JsonUtil.optString(objItem,"vip_pendant","");
					
					JSONObject objItemTopic = JsonUtil.optJSONObject(objItem,"topic");
					if (objItemTopic != null) {
						PostTopic topic = new PostTopic();
						topic.userId = JsonUtil.optInt(objItemTopic, "userid",0);
						topic.userName = JsonUtil.optString(objItemTopic, "name","");
						topic.time = JsonUtil.optString(objItemTopic,"timeintext","");
						topic.content = JsonUtil.optString(objItemTopic, "text","");
						// These three values come from objItem, the enclosing post, not from
						// objItemTopic, so the topic carries the post's values.
						topic.verifiedText = JsonUtil.optString(objItem,"v","");
						topic.vipType = JsonUtil.optInt(objItem,"vip_status",0);
						topic.vipTitle = JsonUtil.optString(objItem,"actor", "");
						JSONArray topicThumbnails = JsonUtil.optJSONArray(objItemTopic, "thumbnails");
						if (topicThumbnails != null) {
							int count = topicThumbnails.length();
							topic.thumbs = new String[count];
							for (int j = 0; j < count; j++) {
								JSONObject objThumbnail = topicThumbnails.getJSONObject(j);
								int useWebp = JsonUtil.optInt(objThumbnail, "webp", 0);
								String url = JsonUtil.optString(objThumbnail, "url", "");
								topic.thumbs[j] = 1 == useWebp ? FileNameUtil.replaceExtension(url, "webp") : url;
							}
						}
						postItem.topic = topic;
					}
					
					JSONObject objItemReply = JsonUtil.optJSONObject(objItem,"reply");
					if (objItemReply != null) {
						PostReply reply = new PostReply();
						reply.id = JsonUtil.optInt(objItemReply,"disid",0);
						reply.floor = JsonUtil.optInt(objItemReply,"floor",0);
						reply.userId = JsonUtil.optInt(objItemReply,"userid",0);
						reply.userName = JsonUtil.optString(objItemReply,"name","");
						reply.time = JsonUtil.optString(objItemReply,"timeintext","");
						reply.content = JsonUtil.optString(objItemReply,"text","");
						// As for the topic, these values are read from objItem rather than from
						// objItemReply.
						reply.verifiedText = JsonUtil.optString(objItem,"v","");
						reply.vipType = JsonUtil.optInt(objItem,"vip_status",0);
						reply.vipTitle = JsonUtil.optString(objItem,"actor","");
						JSONArray objReplyThumbnails = JsonUtil.optJSONArray(objItemReply, "thumbnails");
						if (objReplyThumbnails != null) {
							int count = objReplyThumbnails.length();
							reply.thumbs = new String[count];
							for (int j = 0; j < count; j++) {
								JSONObject objThumbnail = objReplyThumbnails.getJSONObject(j);
								int useWebp = JsonUtil.optInt(objThumbnail, "webp", 0);
								String url = JsonUtil.optString(objThumbnail, "url", "");
								reply.thumbs[j] = 1 == useWebp ? FileNameUtil.replaceExtension(url, "webp") : url;
							}
						}
						// The reply object is stored as quote, and posts without a reply key leave
						// quote unset.
						postItem.quote = reply;
					}
					postList.items[i] = postItem;
				}
			}
		} catch (JSONException e) {
			// The exception is only printed, so code, hasNext and items keep whatever was assigned
			// before it was thrown.
			ThrowableExtension.printStackTrace(e);
		}

		return postList;
	}
}
