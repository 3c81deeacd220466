package cn.elvetro.manga.md.model.order;

public class Switch {
	/**
	 * The false initializer is always replaced by the constructor argument.
	 */
	public boolean enabled = false;

	public Switch(boolean enabled) {
		this.enabled = enabled;
	}
}
