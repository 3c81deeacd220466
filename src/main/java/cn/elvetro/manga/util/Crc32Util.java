package cn.elvetro.manga.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * CRC32 of a file, as the download servers give it ("fcrc").
 */
public class Crc32Util {
	/**
	 * -1 when the file can't be read, which no CRC32 equals.
	 */
	public static long fileCrc(String path) {
		CRC32 crc = new CRC32();
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				crc.update(buffer, 0, n);
			}
			return crc.getValue();
		} catch (IOException e) {
			return -1;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
