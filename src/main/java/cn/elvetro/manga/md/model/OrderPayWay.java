/*
 * Describes one payment way with its id, name, summary, balance and discount, parsed from JSON and
 * passed between Android components as a Parcelable. writeToParcel and the private Parcel
 * constructor must handle the five fields in the same order, since a Parcel is read back in
 * sequence.
 */
package cn.elvetro.manga.md.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

public class OrderPayWay implements Parcelable {
	//plt 支付类型
	public int payWayId;
	//name 类型名称
	public String name;
	//summary 说明
	public String summary;
	//balance 余额
	public int balance;
	//reduced_price 优惠金额
	public int reducedPrice;
	
	public OrderPayWay() {
	}
	
	public static OrderPayWay parse(JSONObject object) {
		OrderPayWay payWay = new OrderPayWay();
		// A missing "plt" gives -1, so an absent way id reads as -1 rather than 0.
		payWay.payWayId = JsonUtil.optInt(object, "plt", -1);
		payWay.name = JsonUtil.optString(object, "name", "");
		payWay.summary = JsonUtil.optString(object, "summary", "");
		payWay.balance = JsonUtil.optInt(object, "balance", 0);
		payWay.reducedPrice = JsonUtil.optInt(object, "reduced_price", 0);
		return payWay;
	}
	
	//Parcelable
	private OrderPayWay(Parcel in) {
		this.payWayId = in.readInt();
		this.name = in.readString();
		this.summary = in.readString();
		this.balance = in.readInt();
		this.reducedPrice = in.readInt();
	}
	
	public static final Creator<OrderPayWay> CREATOR = new Creator<OrderPayWay>() {
		
		@Override
		public OrderPayWay[] newArray(int size) {
			return new OrderPayWay[size];
		}
		
		@Override
		public OrderPayWay createFromParcel(Parcel source) {
			return new OrderPayWay(source);
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.payWayId);
		dest.writeString(this.name);
		dest.writeString(this.summary);
		dest.writeInt(this.balance);
		dest.writeInt(this.reducedPrice);
	}
}
