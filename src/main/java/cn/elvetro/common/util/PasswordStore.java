/*
 * Keeps string values in an in-memory map backed by a private SharedPreferences file. It is a
 * process-wide singleton: initialize must run before getInstance returns non-null.
 */
package cn.elvetro.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PasswordStore {
	private static PasswordStore instance;
	
	private SharedPreferences prefs = null;
	private Map<String, String> cache = new HashMap<String, String>();

	private PasswordStore(Context context) {
		prefs = context.getSharedPreferences("arc_psw", Context.MODE_PRIVATE);
	}
	
	public static PasswordStore getInstance() { return instance; }
	public static void initialize(Context context) { instance = new PasswordStore(context); }
	
	private boolean persist(String key, String value) {
		SharedPreferences.Editor e = prefs.edit();
		e.putString(key, value);
		return e.commit();
	}
	

	public String getValue(String key) {
		String v = cache.get(key);
		// An empty cached value falls through to the stored one, so caching an empty string does
		// not hide a persisted value; a key found in neither place yields null.
		if (TextUtils.isEmpty(v)) {
			v = prefs.getString(key, null);
		}
		
		return v;
	}
	
	public void setValue(String key, String value, boolean makePersistent) {
		if (makePersistent) {
			persist(key, value);
		}
		
		cache.put(key, value);
	}
	
	/**
	 * Only the in-memory map is emptied; persisted values stay readable through getValue.
	 */
	public void clear() {
		cache.clear();
	}
	
	public boolean remove(String key) {
		cache.remove(key);
		
		SharedPreferences.Editor e = prefs.edit();
		e.remove(key);
		return e.commit();
	}
}
