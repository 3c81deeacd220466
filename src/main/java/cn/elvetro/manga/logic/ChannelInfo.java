/*
 * Holds the distribution channel as shared static state and answers channel checks against it;
 * until loadChannel runs the value is "3rd". loadChannel sorts the whitelist used by
 * isNoGameChannel and replaces the channel, so it should run before any check.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.Arrays;

public class ChannelInfo {
	private static String channel = "3rd";
	private static String[] whitelist = new String[] { "xiaomi" };

	public static String getChannel() {
		return channel;
	}

	public static void loadChannel(Context context) {
		// must sort in ascending order to meet API requiarement
		Arrays.sort(whitelist);
		// Manifest metadata is consulted only when this helper returns null or an empty string.
		channel = com.b.a.a.g_2.a(context, "");
		if (TextUtils.isEmpty(channel)) {
			try {
				channel = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
						.getString("channel");
			} catch (PackageManager.NameNotFoundException e) {
				channel = "3rd";
			}
		}
	}

	public static boolean isCloudTest() {
		return "cloudtest".equals(channel);
	}

	public static boolean isNoGameChannel() {
		// binarySearch needs a sorted array, which loadChannel provides; a channel ending in
		// "_no_game" or listed in the whitelist counts.
		return channel.endsWith("_no_game") || Arrays.binarySearch(whitelist, channel) >= 0;
	}

	public static boolean isMmQilin() {
		return channel.equals("mm_qilin");
	}
}
