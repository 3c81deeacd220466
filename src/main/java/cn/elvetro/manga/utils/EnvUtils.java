package cn.elvetro.manga.utils;

import cn.elvetro.manga.logic.TestMode;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.ui.BukaApp;

/**
 * Environment switches read from the settings: the test-server mode and the secondary SD card
 * storage chosen for Android 4.4.
 */
public class EnvUtils {
	public static boolean isTestEnv() {
		return TestMode.getInstance().isEnabled();
	}

	public static boolean useExternalSdPath() {
		return SettingsPrefs.getInstance().isDealAndroid44Sdcard(BukaApp.getInstance());
	}
}
