/*
 * Hashes a string with MD5 and returns the 16-byte digest as 32 lowercase hex characters, or
 * uppercase through md5Upper.
 */
package cn.mirezo.common.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class Md5Utils {
	public static final String md5Hex(String src) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			ThrowableExtension.printStackTrace(e);
			return null;
		}
		// Uses the platform default charset, so the same non-ASCII text can hash differently under
		// another charset.
		byte[] bs = md5.digest(src.getBytes());
		StringBuffer sb = new StringBuffer();
		for (int offset = 0; offset < bs.length; offset++) {
			int bt = bs[offset] & 0xff;
			// Bytes below 16 get a leading zero, so 0x0a becomes 0a and every byte takes two
			// characters.
			if (Integer.toHexString(bt).length() == 1) {
				sb.append("0").append(Integer.toHexString(bt));
			} else {
				sb.append(Integer.toHexString(bt));
			}
		}
		return sb.toString();
	}

	public static final String md5Upper(String src) {
		// md5Hex returns null when MD5 is unavailable, and this call then throws
		// NullPointerException.
		return md5Hex(src).toUpperCase();
	}
}
