/*
 * Static helpers for script code: Base64 decoding with default flags, an HTTP fetch, the MD5 of a
 * string and integer xor.
 */
package cn.elvetro.common.script;

import android.util.Base64;

import cn.elvetro.manga.logic.HttpHelper;
import cn.elvetro.manga.logic.HttpResponse;
import cn.elvetro.manga.util.Md5Util;

import java.net.HttpURLConnection;

public class ScriptApi {
	
	public static byte[] base64decode(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}
	
	public static String httpRequest(String url,String method) {
		HttpResponse rsp = HttpHelper.get(url);
		// Only a 200 response with no error flag returns the body; anything else returns an empty
		// string.
		if (rsp.statusCode == HttpURLConnection.HTTP_OK && !rsp.hasError) {
			return rsp.body;
		}
		
		return "";
	}
	
	public static String md5(String data) {
		return Md5Util.md5(data);
	}
	
	public static int xor(int left,int right) {
		return left ^ right;
	}
}
