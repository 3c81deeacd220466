/*
 * Splash-screen ad: the constructor sets defaults for the picture and duration, then parseJson
 * fills the base ad fields. When a "splash" object is present, it also fills the picture URL,
 * size, skip flag and minimum duration.
 */
package cn.elvetro.manga.md.model.ad;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

/**
 * 闪屏广告
 */
public class SplashAd extends AdInfo {

	public String picUrl;
	public int picWidth;
	public int picHeight;
	public boolean unskippable;//是否忽略跳过标记
	public boolean hasSplash;
	public int minDuration;//最小显示时长
	
	public SplashAd(JSONObject jObj) {
		super(jObj);
		picUrl = "";
		picWidth = 0;
		picHeight = 0;
		unskippable = false;
		minDuration = 2;
		
		parseJson(jObj);
	}
	
	@Override
	protected void parseJson(JSONObject obj) {
		super.parseJson(obj);
		
		// Without a splash object the constructor's defaults stay, for example minDuration 2.
		JSONObject jSplash = JsonUtil.optJSONObject(obj, "splash");
		if (jSplash != null) {
			picUrl = JsonUtil.optString(jSplash, "pic_url", "");
			picWidth = JsonUtil.optInt(jSplash, "pic_width", 0);
			picHeight = JsonUtil.optInt(jSplash, "pic_height", 0);
			unskippable = JsonUtil.optInt(jSplash, "unskipable", 0) == 0;
			minDuration = JsonUtil.optInt(jSplash, "min_duration", 2);
		}
	}
}
