/*
 * Keeps a last known version number per app id in the private "app_update" preferences through one
 * lazily created shared instance. Reads and writes both use the key "app_" plus the decimal id, so
 * id 12 maps to "app_12".
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.content.SharedPreferences;

public class AppUpdatePrefs {
	private static AppUpdatePrefs instance = null;

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	private AppUpdatePrefs() {
	}

	/**
	 * The preferences object is bound to whichever Context first reaches this method, and later
	 * Context arguments are not used.
	 */
	private SharedPreferences getPrefs(Context ctx) {
		if (prefs == null)
			prefs = ctx.getSharedPreferences("app_update",
					Context.MODE_PRIVATE);
		return prefs;
	}

	public static AppUpdatePrefs getInstance() {
		if (instance == null)
			instance = new AppUpdatePrefs();
		return instance;
	}

	private SharedPreferences.Editor getEditor(Context ctx) {
		if (editor == null)
			editor = getPrefs(ctx).edit();
		return editor;
	}

	/**
	 * Returns -1 when no version has been stored for this id.
	 */
	public int getAppVersion(Context ctx, int appId) {
		return getPrefs(ctx).getInt(String.format("app_%d", appId), -1);
	}

	public boolean setAppVersion(Context ctx, int appId, int version) {
		return getEditor(ctx).putInt(String.format("app_%d", appId), version)
				.commit();
	}
}
