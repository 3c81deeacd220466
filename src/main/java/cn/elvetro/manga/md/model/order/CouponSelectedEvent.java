package cn.elvetro.manga.md.model.order;

import cn.elvetro.manga.md.model.coupon.Coupon;

/**
 * Posted by the coupon list in select mode: the coupon type (1 manga, 2 goods), what it was
 * chosen for, and the coupon (null clears the choice).
 */
public class CouponSelectedEvent {
	public int type;
	public int mangaId;
	public int goodsId;
	public int clsId;
	public Coupon coupon;

	public CouponSelectedEvent(int type, int mangaId, int goodsId, int clsId, Coupon coupon) {
		this.type = type;
		this.mangaId = mangaId;
		this.goodsId = goodsId;
		this.clsId = clsId;
		this.coupon = coupon;
	}
}
