/*
 * Has no fields or methods beyond a no-argument constructor.
 */
package cn.elvetro.manga.md.model.order;

public class GoodsUpdateTipsEvent {
	public GoodsUpdateTipsEvent() {
	}
}
