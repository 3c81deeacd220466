/*
 * Builds a menu configuration from JSON text, which load reads from a file and parse takes
 * directly. parse keeps the raw text in json and fills three arrays from the functions,
 * main_categories and items keys; each array stays null when its key is absent.
 */
package cn.elvetro.manga.md.model.menu;

import android.text.TextUtils;

import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.JsonUtil;
import cn.elvetro.manga.logic.BaseResponse;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuConfig extends BaseResponse {
	public MenuHeader[] functions;
	public MenuItem[] mainCategories;
	public MenuItem[] items;
	public String json;
	
	public static MenuConfig load(File jsonFile) {
		if (jsonFile == null) return null;
		return parse(FileUtils.readFileText(jsonFile));
	}
	
	public static MenuConfig parse(String jsonString) {
		// Null or empty text, and text that JsonUtil cannot parse, both give null rather than an
		// empty config.
		if(TextUtils.isEmpty(jsonString)) return null;
		
		JSONObject jsonObject = JsonUtil.parseJSONObject(jsonString);
		if (jsonObject == null) return null;
		
		MenuConfig menuConfig = new MenuConfig();
		menuConfig.json = jsonString;
		
		JSONArray functions = JsonUtil.optJSONArray(jsonObject,"functions");
		if (functions != null) {
			int length = functions.length();
			menuConfig.functions = new MenuHeader[length];
			for (int i = 0; i < length; i++) {
				// A slot stays null when its entry yields no JSONObject, since parseHeader and
				// MenuItem.parse both return null for null input.
				menuConfig.functions[i] = MenuHeader.parseHeader(JsonUtil.optJSONObject(functions,i));
			}
		}
		
		JSONArray mainCategories = JsonUtil.optJSONArray(jsonObject,"main_categories");
		if (mainCategories != null) {
			int length = mainCategories.length();
			menuConfig.mainCategories = new MenuItem[length];
			for (int i = 0; i < length; i++) {
				menuConfig.mainCategories[i] = MenuItem.parse(JsonUtil.optJSONObject(mainCategories,i));
			}
		}
		
		JSONArray items = JsonUtil.optJSONArray(jsonObject,"items");
		if (items != null) {
			int length = items.length();
			menuConfig.items = new MenuItem[length];
			for (int i = 0; i < length; i++) {
				menuConfig.items[i] = MenuItem.parse(JsonUtil.optJSONObject(items,i));
			}
		}
		
		return menuConfig;
	}
}
