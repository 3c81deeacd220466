package cn.elvetro.manga.md.model.order;

import cn.elvetro.manga.md.model.coupon.Coupon;

/**
 * Posted by the chapter purchase screen when it closes: its result code, the chapter, whether
 * auto-pay was chosen and the coupon picked.
 */
public class PayForChapterEvent {
	public int result;
	public int mangaId;
	public int chapterId;
	public boolean autoPay;
	public Coupon coupon;

	public PayForChapterEvent(int result, int mangaId, int chapterId, boolean autoPay, Coupon coupon) {
		this.result = result;
		this.mangaId = mangaId;
		this.chapterId = chapterId;
		this.autoPay = autoPay;
		this.coupon = coupon;
	}
}
