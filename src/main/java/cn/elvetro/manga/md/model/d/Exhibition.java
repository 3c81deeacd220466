/*
 * Holds one exhibition entry read from JSON. Each field comes from a single key with a default of
 * 0 or "", and logo keeps the raw "logo" value without any path building.
 */
package cn.elvetro.manga.md.model.d;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

/**
 * 活动对象
 * 
 */
public class Exhibition {
	public int id;
	// 活动分类
	public int clsId;
	// 活动关联的商品id
	public int goodsId;
	// 活动状态
	public int status;
	public String name;
	public String logo;
	public String startTime;

	public Exhibition() {
	}

	public Exhibition(JSONObject obj) {
		this.id = JsonUtil.optInt(obj, "id", 0);
		this.clsId = JsonUtil.optInt(obj, "clsid", 0);
		this.goodsId = JsonUtil.optInt(obj, "goodsid", 0);
		this.status = JsonUtil.optInt(obj, "status", 0);
		this.name = JsonUtil.optString(obj, "name", "");
		this.logo = JsonUtil.optString(obj, "logo", "");
		this.startTime = JsonUtil.optString(obj, "starttime", "");
	}
}
