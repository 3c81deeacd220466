package cn.elvetro.manga.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Per-manga values that history database version 2 and older kept in the default preferences
 * under "<mid>_1" (update flag) and "<mid>_2" (last update chapter); HistoryDatabase moves them
 * into its table and SettingsPrefs.removeReadModeExtras removes them.
 */
public class UserSettings {
	private static final UserSettings instance = new UserSettings();
	private Context context;

	public static UserSettings getInstance() {
		return instance;
	}

	public void setContext(Context context) {
		this.context = context.getApplicationContext();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean isFlagSet(int mid) {
		return prefs().getBoolean(mid + "_1", false);
	}

	public int getStoredInt(int mid) {
		return prefs().getInt(mid + "_2", 0);
	}
}
