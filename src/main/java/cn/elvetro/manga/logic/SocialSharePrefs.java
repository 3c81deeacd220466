/*
 * Singleton that gives one private preferences file per share platform number and can clear them.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.content.SharedPreferences;

public class SocialSharePrefs {

	private SocialSharePrefs() {

	}

	public SharedPreferences getPrefs(Context context, int plat) {
		// The file name carries the platform number: plat 3 opens social_share_3.
		String name = String.format("social_share_%d", plat);
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static SocialSharePrefs instance;

	public static SocialSharePrefs getInstance() {
		if (instance == null) {
			instance = new SocialSharePrefs();
		}
		return instance;
	}

	/**
	 * Only platforms 2, 3 and 5 are cleared; files for other numbers keep their data.
	 */
	public void clearAll(Context context) {
		clearPrefs(context, 2);
		clearPrefs(context, 3);
		clearPrefs(context, 5);
	}

	public SharedPreferences.Editor getEditor(Context context, int plat) {
		return getPrefs(context, plat).edit();
	}

	public void clearPrefs(Context context, int plat) {
		getEditor(context, plat).clear().commit();
	}
}
