/*
 * Reads up to the first 12 bytes of a file and tests them against fixed header signatures in the
 * order JPEG, PNG, GIF, WEBP, BMP, returning the first match.
 */
package cn.elvetro.manga.md.image;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tells a picture file's format from its header bytes.
 */
public class ImageFormatDetector {
	/**
	 * Null when the file can't be read or its header matches no known format.
	 */
	public static ImageFormat detect(String path) {
		byte[] h = new byte[12];
		int n = 0;
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			int r;
			// read may return fewer bytes than asked, so the loop keeps reading until 12 arrive or
			// the stream ends; n counts the bytes actually read.
			while (n < h.length && (r = in.read(h, n, h.length - n)) > 0) {
				n += r;
			}
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
		// Each test first needs n large enough for the bytes it inspects. For example, a 5-byte
		// file can't match PNG, GIF or WEBP.
		if (n >= 3 && (h[0] & 0xff) == 0xFF && (h[1] & 0xff) == 0xD8 && (h[2] & 0xff) == 0xFF) {
			return ImageFormat.JPEG;
		}
		if (n >= 8 && (h[0] & 0xff) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G') {
			return ImageFormat.PNG;
		}
		if (n >= 6 && h[0] == 'G' && h[1] == 'I' && h[2] == 'F' && h[3] == '8') {
			return ImageFormat.GIF;
		}
		if (n >= 12 && h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F'
				&& h[8] == 'W' && h[9] == 'E' && h[10] == 'B' && h[11] == 'P') {
			return ImageFormat.WEBP;
		}
		if (n >= 2 && h[0] == 'B' && h[1] == 'M') {
			return ImageFormat.BMP;
		}
		return null;
	}
}
