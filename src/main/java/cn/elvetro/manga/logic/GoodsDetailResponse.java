/*
 * Parses the goods-detail reply into the result code and message, then reads the "goodsinfo" and
 * "detailinfo" objects through Goods.fromJson and ProductDetail.fromJson.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

/**
 * Reply of func_getgoodsdetail for physical goods: the goods and its detail page.
 */
public class GoodsDetailResponse extends BaseResponse {
	public Goods goodsInfo;
	public ProductDetail detail;

	public static GoodsDetailResponse parse(String jsonData) {
		if (TextUtils.isEmpty(jsonData)) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(jsonData);
			GoodsDetailResponse response = new GoodsDetailResponse();
			response.code = JsonUtil.optInt(obj, "ret", -1);
			response.message = JsonUtil.optString(obj, "msg", "");
			// When JsonUtil finds no object here the field stays null, so callers check goodsInfo
			// and detail separately.
			JSONObject goods = JsonUtil.optJSONObject(obj, "goodsinfo");
			if (goods != null) {
				response.goodsInfo = Goods.fromJson(goods);
			}
			JSONObject detail = JsonUtil.optJSONObject(obj, "detailinfo");
			if (detail != null) {
				response.detail = ProductDetail.fromJson(detail);
			}
			return response;
		} catch (JSONException e) {
			// Malformed text gives null, just as empty text does.
			return null;
		}
	}
}
