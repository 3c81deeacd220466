package cn.elvetro.manga.md.model.order;

public class GuardedFlag {
	private boolean pending;
	/**
	 * Static, so every instance reads and writes this one value; it starts true.
	 */
	private static boolean enabled = true;
	
	public GuardedFlag(boolean enabled) {
		this.pending = enabled;
		// A pending instance clears the shared flag the first time it is created.
		if (enabled && GuardedFlag.enabled) {
			setEnabled(false);
		}
	}

	public synchronized void setEnabled(boolean enabled) {
		GuardedFlag.enabled = enabled;
	}
	
	public boolean getPending() {
		return pending;
	}
	
	public synchronized boolean isEnabled() {
		return enabled;
	}
}
