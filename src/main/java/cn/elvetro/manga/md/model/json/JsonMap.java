/*
 * Mutable map that keeps keys in insertion order, filled from a JSONObject with nested objects and
 * arrays converted recursively. Its typed opt getters coerce stored values through the static to*
 * helpers and return the caller's default whenever a helper gives null.
 */
package cn.elvetro.manga.md.model.json;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonMap
 * 按插入顺序保存键值，嵌套的对象和数组转换为JsonMap和JsonList.
 **/
public class JsonMap {
	
	private LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
	
	public JsonMap() {}

	public JsonMap(JSONObject jObj) {		
		if (jObj != null)
			fillFrom(jObj);
	}
	
	/**
	 * Returns the live key view of the underlying map, so removing a key through it changes the
	 * map.
	 */
	public Set<String> keys() {
		return map.keySet();
	}
	
	public JsonMap putInt(String key, int val) {
		map.put(key, val);
		return this;
	}
	
	public JsonMap putString(String key, String val) {
		map.put(key, val);
		return this;
	}
	
	public JsonMap put(String key, Object val) {
		map.put(key, val);
		return this;
	}
	
	/**
	 * 返回对应的key的值。如果没有，返回null
	 */
	public Object get(String key){
		return map.get(key);
	}
	
	/**
	 * Returns null both for a missing key and for a value that is not a JsonMap.
	 */
	public JsonMap optMap(String key) {
		Object obj = get(key);
		if (obj instanceof JsonMap) return (JsonMap)obj;
		return null;
	}
	
	public boolean optBoolean(String key, boolean def) {
		Boolean b = toBoolean(get(key));
		return b != null ? b : def;
	}
	
	public String optString(String key, String def) {
		String s = toStr(get(key));
		return s != null ? s : def;
	}

	public int optInt(String key, int def) {
		Integer i = toInteger(get(key));
		return i != null ? i : def;
	}

	public long optLong(String key, long def) {
		Long l = toLong(get(key));
		return l != null ? l : def;
	}
	
	private void fillFrom(JSONObject jObj) {
		Iterator<String> it;
		// A JSONException stops the fill, and entries already put stay.
		try {
			it = jObj.keys();
		
			while(it.hasNext()) {
				String key = it.next();
				Object val = jObj.get(key);
				if (val instanceof JSONObject) {
					put(key, new JsonMap((JSONObject)val));
				}else if (val instanceof JSONArray) {
					put(key, new JsonList((JSONArray)val));
				}else {
					put(key, val);
				}
			}
		} catch (JSONException e) {}
	}
	
	/**
	 * Null stays null; any other non-string, such as Integer 5, becomes its String.valueOf text
	 * "5".
	 */
	public static String toStr(Object obj) {
		String result = null;
		if (obj instanceof String) result = (String)obj;
		else if (obj != null) result = String.valueOf(obj);
		return result;
	}
	
	/**
	 * Only a Boolean, an Integer, or the strings true or false in any case convert: Integer 0
	 * gives false and 2 gives true, while "yes" or a Long gives null.
	 */
	public static Boolean toBoolean(Object obj) {
		Boolean result = null;
		if (obj instanceof Boolean) result = (Boolean)obj;
		else if (obj instanceof Integer) result = ((Integer)obj) != 0;
		else if (obj instanceof String) {
			String str = (String)obj;
			if ("true".equalsIgnoreCase(str)) result = true;
			else if ("false".equalsIgnoreCase(str)) result = false;
		}
		return result;
	}
	
	/**
	 * Strings are parsed as a double and truncated toward zero, so "3.9" gives 3 and "-3.9" gives
	 * -3, while unparsable text gives null. Other Numbers use intValue, which can wrap for a large
	 * Long.
	 */
	public static Integer toInteger(Object obj) {
		Integer result = null;
		if (obj instanceof Integer) result = (Integer)obj;
		else if (obj instanceof Number) result = ((Number)obj).intValue();
		else if (obj instanceof String) {
			try {
				result = (int)Double.parseDouble((String)obj);
			}catch(NumberFormatException e) {}
		}
		return result;
	}
	
	/**
	 * Follows the same rules as toInteger with long precision: "12.7" gives 12.
	 */
	public static Long toLong(Object obj) {
		Long result = null;
		if (obj instanceof Long) result = (Long)obj;
		else if (obj instanceof Number) result = ((Number)obj).longValue();
		else if (obj instanceof String) {
			try {
				result = (long)Double.parseDouble((String)obj);
			}catch(NumberFormatException e) {}
		}
		return result;
	}
	
	/**
	 * Strings are parsed with Double.valueOf, so "1e3" gives 1000.0, and unparsable text gives
	 * null.
	 */
	public static Double toDouble(Object obj) {
		Double result = null;
		if (obj instanceof Double) result = (Double)obj;
		else if (obj instanceof Number) result = ((Number)obj).doubleValue();
		else if (obj instanceof String) {
			try {
				result = Double.valueOf((String)obj);
			}catch(NumberFormatException e) {}
		}
		return result;
	}
}
