/*
 * Caches whether the installed package's version name equals a fixed alpha tag, ignoring case;
 * isAlpha returns false until checkVersion has run.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AlphaBuildCheck {
	private static boolean alpha = false;

	static public void checkVersion(Context context) {
		// If the package lookup fails, the flag keeps its previous value.
		try {
			PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			alpha = pkgInfo != null
					&& "1.0.0.1 Alpha".equalsIgnoreCase(pkgInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {

		}
	}
	
	static public boolean isAlpha() {
		return alpha;
	}	
}
