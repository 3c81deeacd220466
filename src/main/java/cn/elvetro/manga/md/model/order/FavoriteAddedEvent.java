/*
 * An empty class with only a no-argument constructor and no fields.
 */
package cn.elvetro.manga.md.model.order;

public class FavoriteAddedEvent {
	public FavoriteAddedEvent() {
	}
}
