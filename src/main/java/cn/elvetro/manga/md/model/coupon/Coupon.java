/*
 * Holds one coupon record, built from a server JSON object by fromJson or fromGoodsJson and passed
 * between Android components as a Parcelable. The two factories read the same keys except for the
 * one that fills targetId. discounted and discountAmount both branch on type and use value either
 * as a fraction of the price or as a whole-unit amount. The Parcel constructor and writeToParcel
 * must keep the same field order.
 */
package cn.elvetro.manga.md.model.coupon;

import android.os.Parcel;
import android.os.Parcelable;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

public class Coupon implements Parcelable, Cloneable {

	public int couponId;
	public String title;
	public String info;
	public String startTime;
	public String endTime;
	public String useDate;
	public int targetId;
	public int type;
	public double value; // 打折、现金金额
	public int status;
	public int minPrice;
	public String minus;

	/**
	 * Android calls this to rebuild coupons from a parcel; it hands each parcel to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator<Coupon>() {
		@Override
		public Coupon createFromParcel(Parcel source) {
			return new Coupon(source);
		}

		@Override
		public Coupon[] newArray(int size) {
			return new Coupon[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them, mixing ints, strings and a
	 * double; adding or moving a field on only one side makes every later read return the wrong
	 * data.
	 */
	public Coupon(Parcel source) {
		couponId = source.readInt();
		title = source.readString();
		info = source.readString();
		startTime = source.readString();
		endTime = source.readString();
		useDate = source.readString();
		targetId = source.readInt();
		type = source.readInt();
		value = source.readDouble();
		status = source.readInt();
		minPrice = source.readInt();
	}

	public Coupon() {
	}

	/**
	 * Each field is read through JsonUtil with an explicit default of 0, 0.0 or "", and targetId
	 * comes from the "mid" key.
	 */
	public static Coupon fromJson(JSONObject obj) {
		Coupon coupon = new Coupon();
		coupon.couponId = JsonUtil.optInt(obj, "cid", 0);
		coupon.title = JsonUtil.optString(obj, "name", "");
		coupon.info = JsonUtil.optString(obj, "info", "");
		coupon.startTime = JsonUtil.optString(obj, "start", "");
		coupon.endTime = JsonUtil.optString(obj, "end", "");
		coupon.useDate = JsonUtil.optString(obj, "usedate", "");
		coupon.targetId = JsonUtil.optInt(obj, "mid", 0);
		coupon.type = JsonUtil.optInt(obj, "type", 0);
		coupon.value = JsonUtil.optDouble(obj, "value", 0.0);
		coupon.status = JsonUtil.optInt(obj, "status", 0);
		coupon.minPrice = JsonUtil.optInt(obj, "min_price", 0);
		coupon.minus = JsonUtil.optString(obj, "minus", "");

		return coupon;
	}

	/**
	 * Matches fromJson key for key except that targetId is read from "goodsid" instead of "mid".
	 */
	public static Coupon fromGoodsJson(JSONObject obj) {
		Coupon coupon = new Coupon();
		coupon.couponId = JsonUtil.optInt(obj, "cid", 0);
		coupon.title = JsonUtil.optString(obj, "name", "");
		coupon.info = JsonUtil.optString(obj, "info", "");
		coupon.startTime = JsonUtil.optString(obj, "start", "");
		coupon.endTime = JsonUtil.optString(obj, "end", "");
		coupon.useDate = JsonUtil.optString(obj, "usedate", "");
		coupon.targetId = JsonUtil.optInt(obj, "goodsid", 0);
		coupon.type = JsonUtil.optInt(obj, "type", 0);
		coupon.value = JsonUtil.optDouble(obj, "value", 0.0);
		coupon.status = JsonUtil.optInt(obj, "status", 0);
		coupon.minPrice = JsonUtil.optInt(obj, "min_price", 0);
		coupon.minus = JsonUtil.optString(obj, "minus", "");

		return coupon;
	}

	/**
	 * Returns the price left after the coupon. For example, with price 100: type 1 with value 0.15
	 * floors 85.0 to 85; type 2 with value 15.9 subtracts 15; type 3 returns 100; type 4 with
	 * value 30 returns 30 (capped at the price); any other type returns 0.
	 */
	public int discounted(int price) {
		// 按优惠券类型计算使用后的价格
		switch (type) {
		default:
			price = 0;
			break;
		case 2:
			price = price - (int) value;
			break;
		case 1:
			price = (int) Math.floor((price * (1.0 - value)));
			break;
		case 3:
			break;
		case 4:
			int discount = (int) value;
			if (discount > price) {
				discount = price;
			}
			price = discount;
			break;
		}
		return price;
	}

	/**
	 * Returns the amount taken off by the coupon. Type 1 rounds up, so price 99 with value 0.15
	 * gives ceil(14.85) = 15, while discounted floors 84.15 to 84, and 15 + 84 adds back to 99.
	 * Type 2 gives value as an int, type 3 gives 0, and other types return the price unchanged.
	 * Type 4 gives price minus value, or 0 when value exceeds the price.
	 */
	public int discountAmount(int price) {
		// 按优惠券类型计算优惠的金额
		switch (type) {
		default:
			price = price;
			break;
		case 2:
			price = (int) value;
			break;
		case 1:
			price = (int) Math.ceil((price * value));
			break;
		case 3:
			price = 0;
			break;
		case 4:
			int discount = (int) value;
			if (discount > price) {
				discount = price;
				price = 0;
			} else {
				price = price - discount;
			}
			break;
		}
		return price;
	}

	/**
	 * Object.clone makes a field-by-field shallow copy, so the two coupons share their String
	 * objects; this method returns null if cloning throws.
	 */
	public Coupon copy() {
		Coupon coupon = null;
		try {
			coupon = (Coupon) super.clone();
		} catch (CloneNotSupportedException e) {
			coupon = null;
		} catch (ClassCastException e) {
			coupon = null;
		}
		return coupon;
	}

	/**
	 * Calls copy, so clone also returns null when the copy fails.
	 */
	@Override
	public Object clone() {
		return copy();
	}

	/**
	 * 0 marks the parcel as holding no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(couponId);
		dest.writeString(title);
		dest.writeString(info);
		dest.writeString(startTime);
		dest.writeString(endTime);
		dest.writeString(useDate);
		dest.writeInt(targetId);
		dest.writeInt(type);
		dest.writeDouble(value);
		dest.writeInt(status);
		dest.writeInt(minPrice);
	}

}
