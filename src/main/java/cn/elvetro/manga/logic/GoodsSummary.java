/*
 * Serializable, reduced goods record filled from a JSON object, where each missing key is replaced
 * by a default.
 */
package cn.elvetro.manga.logic;

import java.io.Serializable;

import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

public class GoodsSummary implements Serializable 
{
	public int goodsId;
	public String name;
	
	public int price;
	public boolean soldOut;
	public int status;
	
	public int maximum;
	
	public static GoodsSummary fromJson(JSONObject jsonObject)
	{
		GoodsSummary goods=new GoodsSummary();
		goods.goodsId=JsonUtil.optInt(jsonObject, "id", 0);
		goods.name=JsonUtil.optString(jsonObject, "name", "");
		goods.price=JsonUtil.optInt(jsonObject, "price", 0);
		
		goods.soldOut = JsonUtil.optInt(jsonObject, "sold_out", 0) != 0;
		goods.status = JsonUtil.optInt(jsonObject, "status", 0);
		// A missing maximum becomes Integer.MAX_VALUE, so a check such as quantity <= maximum
		// passes for every int quantity.
		goods.maximum = JsonUtil.optInt(jsonObject, "maximum", Integer.MAX_VALUE);
		
		return goods;
	}
}
