/*
 * Parses one page of a goods listing: the "ret" code, the "hasnext" flag and the "last" id, and
 * one GoodsItem per element of "items". An empty body or any JSONException returns null, and goods
 * stays null when "items" is absent.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

public class GoodsListResult extends BaseResponse {
    public int hasNext;
    public long lastId;
	public GoodsItem[] goods;

	public static GoodsListResult parse(String body){
		GoodsListResult rlt = null;
		if(!TextUtils.isEmpty(body)){
			rlt= new GoodsListResult();
			
			try{
				JSONObject json = new JSONObject(body);
				rlt.code = JsonUtil.optInt(json, "ret", 0);
				// hasNext is kept as the raw int, 0 when absent, rather than converted to a
				// boolean.
				rlt.hasNext = JsonUtil.optInt(json, "hasnext", 0);
				// lastId is read as a long and defaults to 0.
				rlt.lastId = JsonUtil.optLong(json, "last", 0L);

				if (json.has("items")) {
					JSONArray goodsJson = json.getJSONArray("items");
					int len = goodsJson.length();
					// The array is sized to the JSON length and every slot is filled, so a
					// non-object element throws and discards the whole page.
					rlt.goods = new GoodsItem[len];
					for (int i = 0; i < len; i++) {
						JSONObject goodJson = goodsJson.getJSONObject(i);
						// GoodsItem fields take the JSON key named on each line. imageUrl stays
						// null when an item has neither pic_list nor cover.
						rlt.goods[i] = new GoodsItem();
						rlt.goods[i].classId = JsonUtil.optInt(goodJson, "clsid", 0);
						rlt.goods[i].goodsId = JsonUtil.optInt(goodJson, "goodsid", 0);
						rlt.goods[i].status = JsonUtil.optInt(goodJson, "goodsstatus", 0);
						rlt.goods[i].title = JsonUtil.optString(goodJson, "name", "");
						rlt.goods[i].logo = JsonUtil.optString(goodJson, "logo", "");
						rlt.goods[i].text = JsonUtil.optString(goodJson, "text", "");
						// "pic_list" takes precedence over "cover"
						if(goodJson.has("pic_list")){
							rlt.goods[i].imageUrl=JsonUtil.optString(goodJson, "pic_list", "");						
						}else if (goodJson.has("cover")) {
							rlt.goods[i].imageUrl=JsonUtil.optString(goodJson, "cover", "");
						}
					}
				}
			} catch (JSONException e) {
				rlt = null;
			}
		}
		return rlt;
	}	

}
