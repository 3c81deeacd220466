package cn.elvetro.manga.logic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app's own version, read once from the package manager by BukaApp; requests send the code
 * as "cv".
 */
public class AppVersion {
	private static int versionCode = 0;
	private static String versionName = "";

	public static void init(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName == null ? "" : info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = 0;
			versionName = "";
		}
	}

	public static int getVersionCode() {
		return versionCode;
	}

	public static String getVersion() {
		return versionName;
	}
}
