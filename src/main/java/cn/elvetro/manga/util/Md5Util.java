/*
 * Computes MD5 hashes of strings and files as uppercase hex, returning an empty string when
 * hashing fails.
 */
package cn.elvetro.manga.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
	public static String md5(String s) {
		String strHash = ""; 
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII text is hashed in that
			// encoding.
			md.update(s.getBytes());
			strHash = toHex(md.digest());
		}
		catch (NoSuchAlgorithmException e) {
		}
		return strHash;
	}
	
	public static String toHex(byte[] buf) {
		char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		StringBuilder result = new StringBuilder( 2 * buf.length );
		for (int i = 0; i < buf.length; i++) {
			// The mask keeps the byte's sign bits out: byte 0xAF is -81, yet it gives index 10 and
			// then 15, producing "AF".
			result.append(HEX_DIGITS[(buf[i] & 0xf0) >>> 4]).append(HEX_DIGITS[buf[i] & 0x0f]);
		}
		return result.toString();
	}
	
	public static String md5File(String path) {
		String strHash = "";
		try {
			InputStream fis =  new FileInputStream(path);		
			byte[] buffer = new byte[1024];
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			int numRead = 0;
			while ((numRead=fis.read(buffer)) > 0) {
				md5.update(buffer,0,numRead);
			}
			fis.close();
			strHash = toHex(md5.digest());			
		} catch(Exception e) {
		}
		return strHash;
	}
}
