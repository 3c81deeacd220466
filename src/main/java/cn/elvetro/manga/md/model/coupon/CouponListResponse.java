/*
 * Turns a JSON reply string into a CouponListResponse, with the status from "ret", the message
 * from "msg" and one Coupon per entry of "items". parse and parseGoods differ only in which Coupon
 * factory builds each entry, and so which key fills targetId. Null or empty input returns null.
 * When a JSONException is thrown, the partly filled response is still returned.
 */
package cn.elvetro.manga.md.model.coupon;

import android.text.TextUtils;

import cn.elvetro.manga.util.JsonUtil;
import cn.elvetro.manga.logic.BaseResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponListResponse extends BaseResponse {
	/**
	 * Remains null when "items" is missing. If a later entry fails to parse, the array keeps the
	 * coupons built before the failure and null in the remaining slots.
	 */
	public Coupon[] coupons;

	public static CouponListResponse parse(String jsonResult) {
		CouponListResponse response = null;

		// A null or empty string gives a null response, not an empty one.
		if (TextUtils.isEmpty(jsonResult)) {
			return response;
		}

		response = new CouponListResponse();

		JSONObject obj;
		try {
			obj = new JSONObject(jsonResult);

			response.code = JsonUtil.optInt(obj, "ret", -1);
			response.message = JsonUtil.optString(obj, "msg", "");

			// getJSONArray throws when "items" is absent or not an array, so such a reply comes
			// back with code and message set but coupons null.
			JSONArray couponArray = obj.getJSONArray("items");

			if (couponArray != null) {
				int couponCount = couponArray.length();

				response.coupons = new Coupon[couponCount];

				for (int i = 0; i < couponCount; i++) {
					JSONObject couponObj = couponArray.getJSONObject(i);
					Coupon coupon = Coupon.fromJson(couponObj);
					response.coupons[i] = coupon;
				}
			}

		} catch (JSONException e) {
			// 解析失败时返回已解析的部分
		}

		return response;
	}

	/**
	 * Same as parse, but each coupon is built with fromGoodsJson, so targetId holds the goods
	 * id.
	 */
	public static CouponListResponse parseGoods(String jsonResult) {
		CouponListResponse response = null;

		if (TextUtils.isEmpty(jsonResult)) {
			return response;
		}

		response = new CouponListResponse();

		JSONObject obj;
		try {
			obj = new JSONObject(jsonResult);

			response.code = JsonUtil.optInt(obj, "ret", -1);
			response.message = JsonUtil.optString(obj, "msg", "");

			JSONArray couponArray = obj.getJSONArray("items");

			if (couponArray != null) {
				int couponCount = couponArray.length();

				response.coupons = new Coupon[couponCount];

				for (int i = 0; i < couponCount; i++) {
					JSONObject couponObj = couponArray.getJSONObject(i);
					// The same partial-result rules as parse apply here.
					Coupon coupon = Coupon.fromGoodsJson(couponObj);
					response.coupons[i] = coupon;
				}
			}

		} catch (JSONException e) {
			// 解析失败时返回已解析的部分
		}

		return response;
	}
}
