package cn.elvetro.manga.md.image;

import java.util.List;

import cn.elvetro.manga.md.model.coupon.Coupon;

/**
 * Chooses a coupon for an order.
 */
public class CouponUtil {
	/**
	 * The coupon that takes the most off the price among those whose minimum price the order
	 * reaches; null when none can be used.
	 */
	public static Coupon pickBestCoupon(int price, List<Coupon> coupons) {
		Coupon best = null;
		int bestAmount = 0;
		if (coupons == null) {
			return null;
		}
		for (Coupon coupon : coupons) {
			if (coupon == null || price < coupon.minPrice) {
				continue;
			}
			int amount = coupon.discountAmount(price);
			if (amount > bestAmount) {
				best = coupon;
				bestAmount = amount;
			}
		}
		return best;
	}
}
