package cn.elvetro.manga.util;

/**
 * The app's ids at the share and login SDKs (QQ, Weibo). Placeholders: the SDKs are stand-ins here.
 */
public class AppConfig {
	public static String getClientId() {
		return "YOUR_QQ_CLIENT_ID";
	}

	public static String getAppId() {
		return "YOUR_WEIBO_APP_KEY";
	}
}
