package cn.elvetro.manga.md.model.order;

public class VipChangedEvent {
	/**
	 * The false initializer is always replaced by the constructor argument.
	 */
	public boolean enabled = false;

	public VipChangedEvent(boolean enabled) {
		this.enabled = enabled;
	}
}
