/*
 * Serializable product record parsed from a JSON object, with helpers that map a status code to a
 * localized label. fromJson reads every field with a fallback, so missing keys yield 0, an empty
 * string or false, except supportway. getStatusTextForType picks the comic wording for product
 * type 2 and the physical-goods wording for type 4.
 */
package cn.elvetro.manga.logic;

import android.content.Context;

import cn.elvetro.wbk.ui.R;

import java.io.Serializable;

import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

public class Goods implements Serializable
{
	public int goodsId;
	public String name;
	public String picUrl;
	
	public int price;
	public String strPrice;
	public String originalPrice;
	public boolean soldOut=false;
	public int status;
	
	public int extraType;
	public String extraUrl;
	public String extraTitle;

	public int supportWay;
	
	public String shareUrl;
	public int detailId;
	
	public static Goods fromJson(JSONObject jsonObject)
	{
		Goods goods=new Goods();
		goods.goodsId=JsonUtil.optInt(jsonObject, "id", 0);
		goods.name=JsonUtil.optString(jsonObject, "name","");
		goods.picUrl=JsonUtil.optString(jsonObject, "pic", "");
		
		goods.price=JsonUtil.optInt(jsonObject, "price", 0);
		goods.strPrice=JsonUtil.optString(jsonObject, "str_price", "");
		goods.originalPrice=JsonUtil.optString(jsonObject, "original_price", "");
		
		// Any nonzero sold_out counts as sold out, and a missing key gives false.
		goods.soldOut = JsonUtil.optInt(jsonObject, "sold_out", 0) != 0;
		goods.status = JsonUtil.optInt(jsonObject, "status", 0);
		goods.extraType=JsonUtil.optInt(jsonObject, "extratype", 0);
		goods.extraUrl=JsonUtil.optString(jsonObject, "extraurl",  "");
		goods.extraTitle=JsonUtil.optString(jsonObject, "extratitle",  "");
		
		// Unlike the other numeric fields, a missing supportway defaults to Integer.MAX_VALUE
		// rather than 0.
		goods.supportWay = JsonUtil.optInt(jsonObject, "supportway",Integer.MAX_VALUE);
		goods.shareUrl =JsonUtil.optString(jsonObject, "shareurl", "");
		goods.detailId = JsonUtil.optInt(jsonObject, "detailid", 0);
		return goods;
	}
	
	public static String getStatusText(Context context, int goodsStatus)
	{
		String statusText;
		switch (goodsStatus) {
		case 0:
			statusText = context.getString(R.string.comicShowStatusSaling);
			break;
		case 1:
			statusText = context.getString(R.string.goodsStatusOutDate);
			break;
		// Any status other than 0 or 1, negative values included, shows the suspended-sale text.
		default:
			statusText = context.getString(R.string.goodsStatusSuspendSale);
			break;
		}
		return statusText;
	}
	public static String getStatusTextForType(Context context, int goodsStatus, int proType)
	{
		String statusText = "";
		switch (proType) {
		case 2:
			statusText=getStatusText(context, goodsStatus);
			break;
		case 4:
			statusText=getPhysicalStatusText(context, goodsStatus);
			break;
		// Product types other than 2 and 4 get an empty string rather than a label.
		default:
			break;
		}
		return statusText;
	}
	/**
	 * Same mapping as getStatusText, but statuses 0 and 1 use the physical-goods strings; the
	 * fallback text is shared with it.
	 */
	public static String getPhysicalStatusText(Context context, int goodsStatus)
	{
		String statusText;
		switch (goodsStatus) {
		case 0:
			statusText = context.getString(R.string.goodsStatusSaling);
			break;
		case 1:
			statusText = context.getString(R.string.physicalGoodsStatusOutDate);
			break;
		default:
			statusText = context.getString(R.string.goodsStatusSuspendSale);
			break;
		}
		return statusText;
	}
}
