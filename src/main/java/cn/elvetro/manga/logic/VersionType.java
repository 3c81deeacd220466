/*
 * Holds the build's version type, read from the "vertype" application meta-data. isOfficialVersion
 * is true only for type 1. The type is 1 before initVerType runs and becomes 0 when the package
 * lookup fails.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class VersionType {
	
	//版本类型,1:官方版本
	private static int verType = 1;
	
	public static int getVerType() {
		return verType;
	}

	public static void initVerType(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			verType = ai.metaData.getInt("vertype");
        } catch (PackageManager.NameNotFoundException e) {
        	verType = 0;
        }
	}
	
	public static boolean isOfficialVersion() {
		if (1 == getVerType())
			return true;

		return false;
	}
}
