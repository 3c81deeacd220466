/*
 * Caches the app's package name, read through PackageManager, in a static field. getPackageName
 * returns an empty string until initPackageName runs, and also when the lookup fails.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageNameHolder {

	private static String packageName = "";
	
	public static String getPackageName() {
		return packageName;
	}
	
	public static void initPackageName(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			packageName = pi.packageName;
        } catch (PackageManager.NameNotFoundException e) {
        	packageName = "";
        }
	}
	
}
