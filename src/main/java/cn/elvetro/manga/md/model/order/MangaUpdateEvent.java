package cn.elvetro.manga.md.model.order;

/**
 * enabled is fixed at construction and read through getEnabled.
 */
public class MangaUpdateEvent {
	private boolean enabled;

	public MangaUpdateEvent(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean getEnabled() {
		return enabled;
	}
}
