package cn.elvetro.manga.md.image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip compression of a byte buffer in memory.
 */
public class GzipUtil {
	/**
	 * Null when compression fails.
	 */
	public static byte[] compress(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(data);
			gzip.close();
		} catch (IOException e) {
			return null;
		}
		return out.toByteArray();
	}
}
