/*
 * Holds one app entry from the server: parse(String) turns the text into a JSONObject and passes
 * it to parse(JSONObject), which copies each known key into a field through JsonUtil with 0 or
 * empty-string fallbacks.
 */
package cn.elvetro.manga.logic;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/** 应用信息
 *
 */
public class AppInfo {
	/** 服务器端的应用id
	 */
	public int appId = 0;
	/** 应用名称
	 */
	public String title = "";
	/** 应用的下载链接
	 */
	public String downloadUrl = "";
	/** 应用的logo链接
	 */
	public String logoUrl = "";
	/** 应用的大小
	 */
	public int size = 0;
	/** 应用的启动参数
	 */
	public String bootParam = "";
	/** 应用信息的原始Json
	 */
	public String json = "";
	/** 说明
	 */
	public String text = "";

    public String picList = "";

	/** Position in the server list. */
	public int index;

	/** 通过Json字符串解析出应用信息
	 * @param s Json
	 */
	public static AppInfo parse(String s) {
		// Returns null for null input or for text that JSONObject rejects; the parse error is
		// dropped.
		AppInfo info = null;
		
		if (s != null) {
			try {
				JSONObject o = new JSONObject(s);
				info = parse(o);
			} catch(JSONException e) {
				
			}
		}
		
		return info;
	}
	
	public static AppInfo parse(JSONObject o) {
		AppInfo info = new AppInfo();
		
		info.appId = JsonUtil.optInt(o, "appid", 0);
		info.title = JsonUtil.optString(o, "title", "");
		info.logoUrl = JsonUtil.optString(o, "logo", "");
		info.downloadUrl = JsonUtil.optString(o, "downurl", "");
		info.bootParam = JsonUtil.optString(o, "bootparam", "");
		info.size = JsonUtil.optInt(o, "size", 0);
		info.text = JsonUtil.optString(o, "text", "");
        info.picList = JsonUtil.optString(o, "pic_list", "");
		// The text is re-serialized from the parsed object, so its spacing and key order can
		// differ from the input string.
		info.json =o.toString();
		return info;
	}
}
