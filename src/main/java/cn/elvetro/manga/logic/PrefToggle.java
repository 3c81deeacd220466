package cn.elvetro.manga.logic;

import cn.elvetro.manga.ui.BukaApp;

public class PrefToggle {
	public static PrefToggle INSTANCE = new PrefToggle();
	private boolean enabled = false;

	private PrefToggle() {

	}

	public static PrefToggle getInstance() {
		return INSTANCE;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		SettingsPrefs.getInstance().setInTestMode(BukaApp.getInstance(), enabled);
	}

	public boolean isEnabled() {
		// Re-reads the stored value on every call. The field only caches the last value read or
		// set.
		enabled = SettingsPrefs.getInstance().isInTestMode(BukaApp.getInstance());
		return enabled;
	}
}
