/*
 * Carries what a chapter purchase needs: prices, balance, VIP data, a task link, the chosen coupon
 * and waiting days. It is filled from a Bundle through readBundle or field by field, and reset
 * restores defaults so one instance can be reused. getPayPrice picks the price after the coupon,
 * getPayPriceBuka scales it by ten, and copy or clone give a field-by-field duplicate.
 */
package cn.elvetro.manga.md.model;

import android.os.Bundle;

import cn.elvetro.manga.md.model.coupon.Coupon;

public class ChapterPayInfo implements Cloneable {
	public int mangaId;
	public int chapterId;
	public int priceBuka;
	public int originalPriceBuka;
	public int priceRmb;
	public int originalPriceRmb;
	public String chapterName;
	public String mangaName;
	public int balance;
	public int vipStatus;
	public boolean isSuperManga;
	public double vipDiscount;
	public String taskText;
	public int taskCtrlType;
	public String taskCtrlParam;
	public boolean showAutoPay;
	public int couponNum;
	public Coupon selectedCoupon;
	public int remainingDays;
	public int waitDays;
	public boolean unlockable;

	public ChapterPayInfo() {
	}
	
	/**
	 * The bundle must be non-null, since readBundle reads from it at once.
	 */
	public ChapterPayInfo(Bundle bundle) {
		readBundle(bundle);
	}
	
	public int getPayPriceBuka() {
		// Scales the coupon-adjusted price, not priceBuka; e.g. priceRmb 5 with no coupon gives
		// 50.
		return getPayPrice() * 10;
	}
	
	/**
	 * Keys absent from the bundle take Bundle's defaults of 0, false, 0.0 or null, so taskText and
	 * taskCtrlParam come back null here where reset sets them to "".
	 */
	public void readBundle(Bundle bundle) {
		this.mangaId = bundle.getInt("mid");
		this.chapterId = bundle.getInt("cid");
		this.chapterName = bundle.getString("chapter_name");
		this.mangaName = bundle.getString("manga_name");
		this.priceBuka = bundle.getInt("price_buka");
		this.priceRmb = bundle.getInt("price_rmb");
		this.originalPriceBuka = bundle.getInt("original_price_buka");
		this.originalPriceRmb = bundle.getInt("original_price_rmb");
		this.isSuperManga = bundle.getBoolean("is_super_manga");
		this.balance = bundle.getInt("balance");
		this.vipStatus = bundle.getInt("vip_status");
		this.vipDiscount = bundle.getDouble("vip_discount");
		this.taskText = bundle.getString("task_text");
		this.taskCtrlType = bundle.getInt("task_ctrl_type");
		this.taskCtrlParam = bundle.getString("task_ctrl_param");
		this.showAutoPay = bundle.getBoolean("show_auto_pay");
		this.couponNum = bundle.getInt("coupon_num");
		this.selectedCoupon = bundle.getParcelable("selected_coupon");
		this.remainingDays = bundle.getInt("remaining_days");
		this.waitDays = bundle.getInt("wait_days");
		this.unlockable = bundle.getBoolean("unlockable");
	}
	
	public int getPayPrice() {
		// Without a coupon the pay price is priceRmb. With one, the price the coupon leaves.
		if (selectedCoupon == null) {
			return priceRmb;
		}
		return selectedCoupon.discounted(priceRmb);
	}
	
	/**
	 * 重置默认值
	 */
	public void reset() {
		this.mangaId = 0;
		this.chapterId = 0;
		this.priceBuka = 0;
		this.originalPriceBuka = 0;
		this.priceRmb = 0;
		this.originalPriceRmb = 0;
		this.chapterName = null;
		this.mangaName = null;
		this.balance = 0;
		this.vipStatus = 0;
		this.isSuperManga = false;
		this.vipDiscount = 0;
		this.taskText = "";
		this.taskCtrlType = 0;
		this.taskCtrlParam = "";
		this.showAutoPay = false;
		this.couponNum = 0;
		this.selectedCoupon = null;
		this.remainingDays = 0;
		this.waitDays = 0;
		this.unlockable = false;
	}
	
	@Override
	public Object clone() {
		// Returns copy's result typed as Object; calling copy directly avoids the cast.
		return copy();
	}
	
	/**
	 * 复制一份对象：引用成员复制成员的别名，非引用成员则原样复制
	 */
	public ChapterPayInfo copy() {
		ChapterPayInfo p = null;
		try {
			// Because the class implements Cloneable, Object.clone does not throw here, so p is
			// the new object rather than null.
			p = (ChapterPayInfo)super.clone();
		} catch (CloneNotSupportedException e) {
		} catch (ClassCastException e) {
		}
		return p;
	}
}
