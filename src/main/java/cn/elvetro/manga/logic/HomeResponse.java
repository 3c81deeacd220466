/*
 * Builds a HomeResponse from the home-screen JSON, filling up to five optional arrays: mangas,
 * apps, banner, covers and topics. Each section is read only when its key exists, so an absent
 * section leaves its array null rather than empty. Per-element fields go through JsonUtil with
 * explicit defaults, while the structural reads (ret, the arrays and their element objects) use
 * org.json getters that throw. Any JSONException anywhere drops every section parsed so far, and
 * the method returns null.
 */
package cn.elvetro.manga.logic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.md.model.ImageInfo;
import cn.elvetro.manga.util.FileNameUtil;
import cn.elvetro.manga.util.JsonUtil;

public class HomeResponse extends BaseResponse {

	/**
	 * apps, covers, banners, mangas and topics stay null when the JSON lacks the matching key, so
	 * callers must null-check each one.
	 */
	public AppInfo[] apps;
	public RecomCover[] covers;

	public ShareParams[] banners;

	public MangaInfo[] mangas;

	public TopicInfo[] topics;

	/**
	 * The four flags are distinct powers of two, so they can be combined and tested bitwise; they
	 * are static but not final, so any code can reassign them.
	 */
	public static int FLAG_1 = 1;
	public static int FLAG_2 = 2;
	public static int FLAG_4 = 4;
	public static int FLAG_8 = 8;

	public static HomeResponse parse(String jsonData) {
		HomeResponse response = new HomeResponse();

		try {
			JSONObject jsonObj = new JSONObject(jsonData);

			// ret is required: getInt throws when it is missing or not numeric, and the whole
			// parse then returns null.
			response.code = jsonObj.getInt("ret");

			if (jsonObj.has("mangas")) {
				JSONArray mangaArray = jsonObj.getJSONArray("mangas");
				// Arrays are sized from the JSON length and every slot gets filled, because
				// getJSONObject throws on a non-object element rather than leaving a gap.
				response.mangas = new MangaInfo[mangaArray.length()];

				for (int i = 0; i < mangaArray.length(); i++) {
					JSONObject jsonObj1 = mangaArray.getJSONObject(i);

					response.mangas[i] = new MangaInfo();

					response.mangas[i].mid = JsonUtil.optInt(jsonObj1, "mgid", 0);
					response.mangas[i].name = JsonUtil.optString(jsonObj1, "name", "");
					response.mangas[i].logoPath = JsonUtil.optString(jsonObj1, "logo", "");
					// author defaults to the string "0", not to an empty string like the other
					// text fields.
					response.mangas[i].author = JsonUtil.optString(jsonObj1, "author", "0");
					response.mangas[i].finish = JsonUtil.optInt(jsonObj1, "finish", 0);
					response.mangas[i].rate = JsonUtil.optInt(jsonObj1, "rate", 0);
					response.mangas[i].lastUp = JsonUtil.optString(jsonObj1, "lastup", "");
					response.mangas[i].type = JsonUtil.optInt(jsonObj1, "type", 0);
				}
			}

			if (jsonObj.has("apps")) {
				JSONArray appArray = jsonObj.getJSONArray("apps");
				response.apps = new AppInfo[appArray.length()];

				for (int i = 0; i < appArray.length(); i++) {
					JSONObject jsonObj1 = appArray.getJSONObject(i);

					response.apps[i] = new AppInfo();
					response.apps[i].appId = JsonUtil.optInt(jsonObj1, "appid", 0);
					response.apps[i].title = JsonUtil.optString(jsonObj1, "name", "");
					response.apps[i].logoUrl = JsonUtil.optString(jsonObj1, "logo", "");
					response.apps[i].downloadUrl = JsonUtil.optString(jsonObj1, "downurl", "");
					response.apps[i].bootParam = JsonUtil.optString(jsonObj1, "bootparam", "");
					response.apps[i].size = JsonUtil.optInt(jsonObj1, "size", 0);
					// Each app entry also keeps its raw JSON as a string, next to the parsed
					// fields.
					response.apps[i].json = jsonObj1.toString();
				}
			}

			if (jsonObj.has("banner")) {
				// The JSON key is the singular "banner", while the field is banners.
				JSONArray bannerArray = jsonObj.getJSONArray("banner");
				response.banners = new ShareParams[bannerArray.length()];

				for (int i = 0; i < bannerArray.length(); i++) {
					JSONObject jsonObj1 = bannerArray.getJSONObject(i);

					// Each banner entry is mapped field by field onto a ShareParams object.
					response.banners[i] = new ShareParams();
					response.banners[i].shareType = JsonUtil.optInt(jsonObj1, "ctrltype", 0);
					response.banners[i].title = JsonUtil.optString(jsonObj1, "ctrlparam", "");
					response.banners[i].content = JsonUtil.optString(jsonObj1, "logourl", "");
					response.banners[i].imageUrl = JsonUtil.optString(jsonObj1, "text", "");
					response.banners[i].linkUrl = JsonUtil.optString(jsonObj1, "downtext", "");
					response.banners[i].appKey = JsonUtil.optString(jsonObj1, "downurl", "");
					response.banners[i].secret = JsonUtil.optString(jsonObj1, "bootparam", "");
				}
			}

			if (jsonObj.has("covers")) {
				JSONArray cArray = jsonObj.getJSONArray("covers");
				int size = cArray.length();
				response.covers = new RecomCover[size];
				for (int i = 0; i < size; i++) {
					JSONObject item = cArray.getJSONObject(i);
					// A cover whose nested blocks are all missing still gets an entry, with only
					// its id set.
					RecomCover info = new RecomCover();
					info.id = JsonUtil.optInt(item, "id", 0);
					// Each nested block (expand, landscape, portrait) is optional. A missing one
					// leaves that group of RecomCover fields at their initial values.
					JSONObject eItem = JsonUtil.optJSONObject(item, "expand");
					if (eItem != null) {
						info.text = JsonUtil.optString(eItem, "text", "");
						info.ctrlType = JsonUtil.optInt(eItem, "ctrltype", 0);
						info.ctrlParam = JsonUtil.optString(eItem, "ctrlparam", "");
						// bootparam, downurl and downtext come from the outer cover object, but
						// they are read only when expand is present.
						info.bootParam = JsonUtil.optString(item, "bootparam", "");
						info.downUrl = JsonUtil.optString(item, "downurl", "");
						info.downText = JsonUtil.optString(item, "downtext", "");
					}
					eItem = JsonUtil.optJSONObject(item, "landscape");
					if (eItem != null) {
						info.landscapeWidth = JsonUtil.optInt(eItem, "width", 0);
						info.landscapeHeight = JsonUtil.optInt(eItem, "height", 0);
						info.landscapePic = JsonUtil.optString(eItem, "pic", "");
					}
					eItem = JsonUtil.optJSONObject(item, "portrait");
					if (eItem != null) {
						info.portraitWidth = JsonUtil.optInt(eItem, "width", 0);
						info.portraitHeight = JsonUtil.optInt(eItem, "height", 0);
						info.portraitPic = JsonUtil.optString(eItem, "pic", "");
					}
					response.covers[i] = info;
				}
			}

			if (jsonObj.has("topics")) {
				JSONArray tArray = jsonObj.getJSONArray("topics");
				int size = tArray.length();
				// Each topic has its author, counter and VIP data read from short keys such as t,
				// s, rc and lc into named fields.
				response.topics = new TopicInfo[size];
				for (int i = 0; i < size; i++) {
					JSONObject item = tArray.getJSONObject(i);
					response.topics[i] = new TopicInfo();
					response.topics[i].disId = JsonUtil.optInt(item, "disid", 0);
					response.topics[i].userId = JsonUtil.optInt(item, "userid", 0);
					response.topics[i].time = JsonUtil.optString(item, "t", "");
					response.topics[i].lastTime = JsonUtil.optString(item, "tlast", "");
					response.topics[i].status = JsonUtil.optInt(item, "s", 0);
					response.topics[i].text = JsonUtil.optString(item, "text", "");
					response.topics[i].mid = JsonUtil.optInt(item, "mid", 0);
					response.topics[i].replyCount = JsonUtil.optInt(item, "rc", 0);
					response.topics[i].unreadCount = JsonUtil.optInt(item, "unread", 0);
					response.topics[i].version = JsonUtil.optInt(item, "ver", 0);
					response.topics[i].userStatus = JsonUtil.optInt(item, "ustatus", 0);
					response.topics[i].userName = JsonUtil.optString(item, "name", "");
					response.topics[i].headUrl = JsonUtil.optString(item, "head", "");
					response.topics[i].gender = JsonUtil.optInt(item, "gender", 0);
					response.topics[i].versionTag = JsonUtil.optString(item, "v", "");
					response.topics[i].timeInText = JsonUtil.optString(item, "timeintext", "");
					response.topics[i].vipStatus = JsonUtil.optInt(item, "vip_status", 0);
					response.topics[i].vipActor = JsonUtil.optString(item, "actor", "");
					response.topics[i].likeCount = JsonUtil.optInt(item, "lc", 0);
					response.topics[i].unlikeCount = JsonUtil.optInt(item, "unlc", 0);

					// thumbnails and images are optional for each topic; when one is missing, that
					// topic's array stays null.
					JSONArray thumbnails = JsonUtil.optJSONArray(item, "thumbnails");
					if (thumbnails != null) {
						int arrayLength = thumbnails.length();
						response.topics[i].thumbnails = new String[arrayLength];
						for (int j = 0; j < arrayLength; j++) {
							JSONObject jsonObj1 = thumbnails.getJSONObject(j);
							// Only a webp value of exactly 1 counts as true; the url then has its
							// extension replaced with webp by FileNameUtil before it is stored,
							// and otherwise it is stored as given.
							boolean webp = JsonUtil.optInt(jsonObj1, "webp", 0) == 1;
							String u = JsonUtil.optString(jsonObj1, "url", "");
							response.topics[i].thumbnails[j] = webp ? FileNameUtil.replaceExtension(u, "webp") : u;
						}
					}

					JSONArray images = JsonUtil.optJSONArray(item, "images");
					if (images != null) {
						int arrayLength = images.length();
						response.topics[i].images = new ImageInfo[arrayLength];
						for (int j = 0; j < arrayLength; j++) {
							JSONObject jsonObj2 = images.getJSONObject(j);
							// Image objects are parsed by ImageInfo.parse; each array element must
							// be an object, or getJSONObject throws.
							response.topics[i].images[j] = ImageInfo.parse(jsonObj2);
						}
					}
				}
			}
		} catch (JSONException e) {
			// Dropping the partly filled response means callers get either a fully walked
			// structure or null, never a mix.
			response = null;
		}

		return response;
	}
}
