/*
 * Mutable list built from a JSONArray. Nested objects and arrays become JsonMap and JsonList
 * recursively, and other values are stored as returned.
 */
package cn.elvetro.manga.md.model.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonList {
	
	private List<Object> items = new ArrayList<Object>();
	
	public JsonList(){}

	public JsonList(JSONArray jArr) {		
		if (jArr != null)
			fillFrom(jArr);
	}
	
	public JsonList add(Object item) {
		items.add(item);
		return this;
	}
	
	private void fillFrom(JSONArray jArr) {
		// A JSONException from get stops the loop and keeps the elements already added.
		try {
			for (int i = 0 ; i < jArr.length() ; ++i) {
				Object val = jArr.get(i);
				if (val instanceof JSONObject) {
					add(new JsonMap((JSONObject)val));
				}else if (val instanceof JSONArray) {
					add(new JsonList((JSONArray)val));
				}else {
					add(val);
				}
			}
		} catch (JSONException e) {}
	}
}
