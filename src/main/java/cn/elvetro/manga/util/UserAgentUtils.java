package cn.elvetro.manga.util;

/**
 * The device's default HTTP user agent.
 */
public class UserAgentUtils {

	public static String getDefaultUserAgent() {
		return System.getProperty("http.agent");
	}

	/**
	 * The web view's agent with the app's mark appended, so the app's pages can tell they run
	 * inside it.
	 */
	public static String buildUserAgent(String webViewAgent) {
		return webViewAgent + " cn.elvetro.manga";
	}
}
