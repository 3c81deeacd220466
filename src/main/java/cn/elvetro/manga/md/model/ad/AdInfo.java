/*
 * Holds the common fields of an ad record read from a JSON object, and reports display and click
 * events by requesting every URL in the matching notify list. Subclasses call parseJson from their
 * own constructors, because the AdInfo constructor reads nothing from its argument; until then the
 * fields keep their initializer values. notifyDisplay and notifyClick each pass their URLs to
 * ping. ping sends an asynchronous request through HttpUtil with this ad's user agent.
 */
package cn.elvetro.manga.md.model.ad;

import android.content.Context;

import cn.elvetro.manga.md.http.HttpUtil;
import cn.elvetro.manga.util.JsonUtil;
import cn.elvetro.manga.util.UserAgentUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告的基类
 * 所有关广告的成员变量命名规则，最好和广告api一致
 */
public class AdInfo {

	public int platform = 1;//平台
	public int adType = 0;//广告类型
	public boolean isAd = true;//是否广告
	public int ctrlType = 0;//广告跳转类型
	public String ctrlParam = "";//广告跳转参数
	public long timestamp = 0;//广告返回客户端的时间戳
	public long expirationTime = 0;//广告过期时间
	public String userAgent = UserAgentUtils.getDefaultUserAgent();
	public String displayNotifyUrls[];
	public String clickNotifyUrls[];

	public AdInfo(JSONObject jObj) {}

	protected void parseJson(JSONObject jObj) {
		// When a key is missing, platform and adType fall back to -1, which replaces the field
		// initializers of 1 and 0.
		platform = JsonUtil.optInt(jObj, "platform", -1);
		adType = JsonUtil.optInt(jObj, "ad_type", -1);
		ctrlType = JsonUtil.optInt(jObj, "ctrl_type", 0);
		ctrlParam = JsonUtil.optString(jObj, "ctrl_param","");
		timestamp = JsonUtil.optLong(jObj, "timestamp", 0);
		expirationTime = JsonUtil.optLong(jObj, "expiration_time", 0);
		userAgent = JsonUtil.optString(jObj, "user_agent", "");

		// is_ad is read as an integer flag, and only 1 gives true, so a missing key gives false
		// even though the initializer is true.
		isAd = JsonUtil.optInt(jObj, "is_ad", 0) == 1;

		// Each notify list is replaced only when its array is present, and each element is read
		// through JsonUtil.optString with an empty-string default.
		JSONArray jArr = JsonUtil.optJSONArray(jObj, "display_notify_urls");
		if (jArr != null) {
			int size = jArr.length();
			displayNotifyUrls = new String[size];
			for (int i=0;i<size;i++) {
				displayNotifyUrls[i] = JsonUtil.optString(jArr, i, "");
			}
		}

		jArr = JsonUtil.optJSONArray(jObj, "click_notify_urls");
		if (jArr != null) {
			int size = jArr.length();
			clickNotifyUrls = new String[size];
			for (int i=0;i<size;i++) {
				clickNotifyUrls[i] = JsonUtil.optString(jArr, i, "");
			}
		}
	}
	
	/**
	 * 通知广告显示了
	 */
	public void notifyDisplay(Context context) {
		if (displayNotifyUrls != null) {
			for (String url:displayNotifyUrls) {
				ping(url);
			}
		}
	}
	
	/**
	 * 通知广告被点击了
	 */
	public void notifyClick(Context context) {
		if (clickNotifyUrls != null) {
			for (String url:clickNotifyUrls) {
				ping(url);
			}
		}
	}
	
	protected void ping(String url) {
		Request request = new Request.Builder()
		.url(url)
		.removeHeader("User-Agent")
		.header("User-Agent", userAgent != null?userAgent:UserAgentUtils.getDefaultUserAgent())
		.build();
		// The response body is never read, so a success just closes the response to release it; on
		// failure, the same request is handed to HttpUtil.enqueueQuietly to be sent again.
		Callback callback = new Callback() {
			@Override
			public void onResponse(Call call, Response response) {
				response.close();
			}

			@Override
			public void onFailure(Call call, IOException e) {
				HttpUtil.enqueueQuietly(call.request());
			}
		};
		HttpUtil.enqueue(request, callback);
	}
}
