/*
 * Holds no fields, so an instance carries nothing beyond its type.
 */
package cn.elvetro.manga.md.model.order;

public class GameUpdateTipsEvent {
	public GameUpdateTipsEvent() {
	}
}
