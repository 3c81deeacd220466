/*
 * Process-wide test-mode switch whose value lives in SettingsPrefs. setEnabled writes it through,
 * and isEnabled rereads it on every call.
 */
package cn.elvetro.manga.logic;

import cn.elvetro.manga.ui.BukaApp;

public class TestMode {
	public static TestMode INSTANCE = new TestMode();
	private boolean enabled = false;

	private TestMode() {

	}

	public static TestMode getInstance() {
		return INSTANCE;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		SettingsPrefs.getInstance().setInTestMode(BukaApp.getInstance(), enabled);
	}

	public boolean isEnabled() {
		enabled = SettingsPrefs.getInstance().isInTestMode(BukaApp.getInstance());
		return enabled;
	}
}
