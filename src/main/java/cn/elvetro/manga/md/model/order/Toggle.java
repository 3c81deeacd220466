package cn.elvetro.manga.md.model.order;

/**
 * enabled is fixed at construction and read through getEnabled.
 */
public class Toggle {
	private boolean enabled;

	public Toggle(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean getEnabled() {
		return enabled;
	}
}
