/*
 * Wraps a single private boolean that is set once by the constructor.
 */
package cn.elvetro.manga.md.model.order;

public class Flag {
	private boolean enabled;
	
	public Flag(boolean enabled) {
		this.enabled = enabled;
	}
}
