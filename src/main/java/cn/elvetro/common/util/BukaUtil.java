/*
 * Loads the native library named util and exposes its native signing function.
 */
package cn.elvetro.common.util;

import cn.elvetro.manga.util.NativeLibLoader;

public class BukaUtil {
	
	static {
		NativeLibLoader.loadNativeLibrary("util");
	}
	
	public static native String sign(String key);
}
