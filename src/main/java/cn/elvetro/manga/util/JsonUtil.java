/*
 * Null-tolerant readers over org.json: each wraps a throwing getter and turns JSONException into a
 * default, or into null for the object, array and parse helpers. Object readers that take a
 * default check has(k) first, so a missing key and an unconvertible value both give defVal. Array
 * readers rely on the getter throwing for a bad index. The obj or arr argument itself must not be
 * null, since only JSONException is caught.
 */
package cn.elvetro.manga.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	public static double optDouble(JSONObject obj, String k, double defVal) {
		double theVal = defVal;
		try {
			// getDouble also converts numeric strings, so "2.5" reads as 2.5 rather than the
			// default.
			if(obj.has(k)) theVal = obj.getDouble(k);
		} catch(JSONException jx) {
		}
		return theVal;
	}
	public static long optLong(JSONObject obj, String k, long defVal) {
		long theVal = defVal;
		try {
			if(obj.has(k)) theVal = obj.getLong(k);
		} catch(JSONException jx) {
		}
		return theVal;
	}
	public static int optInt(JSONArray arr,int index,int defVal) {
		int theVal = defVal;
		try {
			theVal = arr.getInt(index);
		} catch(JSONException jx) {
		}
		return theVal;
	}
	public static int optInt(JSONObject obj, String k, int defVal) {
		int theVal = defVal;
		try {
			// getInt truncates, so 3.9 reads as 3, and a non-numeric string gives defVal.
			if(obj.has(k)) theVal = obj.getInt(k);
		} catch(JSONException jx) {
		}
		return theVal;
	}		
	public static String optString(JSONArray arr,int index,String defVal) {
		String strVal = defVal;
		try {
			strVal = arr.getString(index);
		} catch(JSONException jx) {
		}
		return strVal;
	}    
	
	public static String optString(JSONObject obj, String k, String defVal) {
		String strVal = defVal;
		try {
			if(obj.has(k)) strVal = obj.getString(k);
		} catch(JSONException jx) {
		}
		return strVal;
	}	

	public static JSONArray optJSONArray(JSONArray arr, int index) {
		JSONArray theVal = null;
		try {
			theVal = arr.getJSONArray(index);
		} catch(JSONException jx) {
		}
		return theVal;
	}

	public static JSONObject optJSONObject(JSONArray arr, int index) {
		JSONObject theVal = null;
		try {
			theVal = arr.getJSONObject(index);
		} catch(JSONException jx) {
		}
		return theVal;
	}

	/**
	 * Returns null both for a null input and for text that does not parse.
	 */
	public static JSONObject parseJSONObject(String jsonStr) {
		JSONObject obj = null;
		if(jsonStr != null) {
			try {
				obj = new JSONObject(jsonStr);
			} catch (JSONException e) {
			}
		}
		return obj;
	}

	public static JSONObject optJSONObject(JSONObject obj, String k) {
		JSONObject theVal = null;
		try {
			// There is no has() check here: a missing key throws inside getJSONObject and yields
			// null.
			theVal = obj.getJSONObject(k);
		} catch(JSONException jx) {
		}
		return theVal;
	}

	public static boolean optBoolean(JSONObject obj, String k, boolean defVal) {
		boolean theVal = defVal;
		try {
			if(obj.has(k))
				theVal = obj.getBoolean(k);
		} catch(JSONException jx) {
		}
		return theVal;
	}

	public static JSONArray parseJSONArray(String jsonStr) {
		JSONArray array = null;
		if(jsonStr != null) {
			try {
				array = new JSONArray(jsonStr);
			} catch (JSONException e) {
			}
		}
		return array;
	}

	public static JSONArray optJSONArray(JSONObject obj, String k) {
		JSONArray theVal = null;
		try {
			theVal = obj.getJSONArray(k);
		} catch(JSONException jx) {
		}
		return theVal;
	}
}
