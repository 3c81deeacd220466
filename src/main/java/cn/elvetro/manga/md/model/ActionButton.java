/*
 * Builds a button description, with icon, text and a control type plus its parameter, from one
 * JSON object.
 */
package cn.elvetro.manga.md.model;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONObject;

public class ActionButton {
	public String icon;
	public String text;
	public int ctrlType;
	public String ctrlParam;
	
	public static ActionButton parse(JSONObject object) {
		ActionButton btn = null;
		// A null object yields null; otherwise each field gets a value, with "" or 0 for a missing
		// key.
		if (object != null) {
			btn = new ActionButton();
			btn.icon = JsonUtil.optString(object, "icon", "");
			btn.text = JsonUtil.optString(object, "text", "");
			btn.ctrlType = JsonUtil.optInt(object, "ctrl_type", 0);
			btn.ctrlParam = JsonUtil.optString(object, "ctrl_param", "");
		}
		return btn;
	}
}
