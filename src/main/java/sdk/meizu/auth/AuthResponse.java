/*
 * Turns the URL the authorization flow redirects to into either a token or an error. A fragment
 * after '#' that contains "access_token" is split into a map and handed to OAuthToken.fromMap. Any
 * exception there becomes an error of type "response_error". A URL with no fragment is read for
 * error_type and error_description query parameters. A fragment without "access_token" sets
 * neither field.
 */
package sdk.meizu.auth;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;

import sdk.meizu.auth.exception.AuthException;

public class AuthResponse {

	private static final String TAG = AuthResponse.class.getSimpleName();
	private OAuthToken token;
	private OAuthError error;

	public AuthResponse(String url) {
		// No '#' gives 0 and null gives -1, so both fail the index > 0 test; for "a#x=1", index is
		// 2 and frag is "x=1", while "a#" leaves frag null.
		int index = url != null?(url.indexOf('#')+1):-1;
		String frag = (index > 0 && index<url.length())?url.substring(index):null;

		if (!TextUtils.isEmpty(frag)) {
			if (frag.contains("access_token")) {
				try {
					this.token = OAuthToken.fromMap(parseFragment(frag));
				} catch (Exception e) {
					Log.e(TAG, "ImplictAuthResponse parse:" + e.getMessage());
					this.error = new OAuthError("response_error",
							e.getMessage());
				}
			}
		} else {
			error = OAuthError.fromUri(Uri.parse(url));
		}
	}

	/**
	 * Each '&'-separated piece is split at its first '=' and both sides are URL-decoded as UTF-8.
	 * For example "access_token=a%20b&expires_in=3" gives {access_token="a b", expires_in="3"}. A
	 * repeated key keeps its last value.
	 */
	private HashMap<String, String> parseFragment(String frag)
			throws AuthException {
		String [] params;
		try {
			HashMap<String, String> map = new LinkedHashMap<String, String>();
			params = frag.split("&");
			for (String s : params) {
				int index = s.indexOf("=");
				map.put(URLDecoder.decode(s.substring(0, index), "UTF-8"),
						URLDecoder.decode(s.substring(index + 1), "UTF-8"));
			}
			return map;
		} catch (UnsupportedEncodingException e) {
			ThrowableExtension.printStackTrace(e);
			// Rethrown as AuthException, which the constructor catches and records as a
			// "response_error".
			throw new AuthException(e.getMessage());
		}

	}

	public OAuthToken getToken() {
		return token;
	}

	public OAuthError getError() {
		return error;
	}

	public boolean hasToken() {
		return this.token != null;
	}

}
