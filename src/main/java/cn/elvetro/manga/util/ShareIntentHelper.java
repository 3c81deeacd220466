package cn.elvetro.manga.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Finds which installed apps can take a shared picture.
 */
public class ShareIntentHelper {

	public static Intent newShareIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		return intent;
	}

	/**
	 * activityName when that activity of packageName takes the intent, else null.
	 */
	public static String resolveShareActivity(Context context, Intent intent, String packageName, String activityName) {
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo info : list) {
			if (info.activityInfo != null && packageName.equals(info.activityInfo.packageName)
					&& activityName.equals(info.activityInfo.name)) {
				return info.activityInfo.name;
			}
		}
		return null;
	}
}
