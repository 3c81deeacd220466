/*
 * Extends a menu item with a logo and a title color for the functions list. parseHeader fills all
 * five fields itself, defaulting strings to "" and ctrl_type to 0, and returns null for null
 * input.
 */
package cn.elvetro.manga.md.model.menu;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

public class MenuHeader extends MenuItem {
	public String logo;
	public String titleColor;
	
	public static MenuHeader parseHeader(JSONObject jsonObject) {
		if (jsonObject == null) return null;
		MenuHeader menuHeader = new MenuHeader();
		menuHeader.logo = JsonUtil.optString(jsonObject,"logo","");
		menuHeader.title = JsonUtil.optString(jsonObject,"title","");
		menuHeader.titleColor = JsonUtil.optString(jsonObject,"title_color","");
		menuHeader.ctrlType = JsonUtil.optInt(jsonObject,"ctrl_type",0);
		menuHeader.ctrlParam = JsonUtil.optString(jsonObject,"ctrl_param","");
		return menuHeader;
	}
}
