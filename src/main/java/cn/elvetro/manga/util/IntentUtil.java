/*
 * Helpers built on PackageManager activity queries: they open system settings with a fallback,
 * grant a URI to every package whose activity can handle an intent, and test whether any activity
 * can handle one.
 */
package cn.elvetro.manga.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class IntentUtil {
	public static void openWirelessSettings(Context context) {
		Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		// Falls back to the general settings screen when no activity handles the wireless settings
		// action.
		if (!canResolveIntent(context, intent)) {
			intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
		}
		context.startActivity(intent);
	}
	
	public static void grantUriToActivities(Context context, Intent intent, Uri uri) {
		PackageManager packMgr = context.getPackageManager();	
		// Each matching package gets both read and write access; a package with several matching
		// activities is granted more than once.
		List<ResolveInfo> activities = packMgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for(ResolveInfo activity : activities) {
			context.grantUriPermission(activity.activityInfo.packageName, uri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
	}
	
	public static boolean canResolveIntent(Context context, Intent intent) {
		PackageManager packMgr = context.getPackageManager();	
		List<ResolveInfo> activities = packMgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER
				| PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES);
		if(activities == null || activities.isEmpty()) {
			return false;
		}
		return true;
	}
}
