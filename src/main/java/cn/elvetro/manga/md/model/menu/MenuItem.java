/*
 * Reads one menu entry of title, ctrl_type and ctrl_param from a JSON object; missing keys become
 * "" or 0, and a null object gives null.
 */
package cn.elvetro.manga.md.model.menu;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

public class MenuItem {
	public String title;
	public int ctrlType;
	public String ctrlParam;
	
	public static MenuItem parse(JSONObject jsonObject) {
		if (jsonObject == null) return null;
		MenuItem m = new MenuItem();
		m.title = JsonUtil.optString(jsonObject,"title","");
		m.ctrlType = JsonUtil.optInt(jsonObject,"ctrl_type",0);
		m.ctrlParam = JsonUtil.optString(jsonObject,"ctrl_param","");
		return m;
	}
}
