package cn.elvetro.manga.util;

/**
 * The device's default HTTP user agent.
 */
public class UserAgentUtils {

	public static String getDefaultUserAgent() {
		return System.getProperty("http.agent");
	}
}
