/*
 * Reads an input stream to its end into a byte array in 1024-byte chunks, either as is or through
 * gzip decompression. readBytes leaves the stream open for the caller. readGzipBytes closes it,
 * through the gzip wrapper or directly when the header cannot be read.
 */
package cn.mirezo.common.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class StreamUtils {
	public static byte[] readBytes(InputStream is) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		try {
			while ((len = is.read(buffer, 0, buffer.length)) != -1) {
				outStream.write(buffer, 0, len);
			}
			outStream.close();
			return outStream.toByteArray();
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					ThrowableExtension.printStackTrace(e);
				}
			}
		}
	}


	public static byte[] readGzipBytes(InputStream is) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		GZIPInputStream gzis;
		try {
			// The constructor reads the gzip header, so an empty or non-gzip stream fails here,
			// and the source is closed before the exception is rethrown.
			gzis = new GZIPInputStream(is);
		} catch (IOException e) {
			is.close();
			throw e;
		}
		int len = 0;
		byte[] buffer = new byte[1024];
		try {
			while ((len = gzis.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			outStream.close();
			return outStream.toByteArray();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		} finally {
			if(is != null)
				gzis.close();
		}

		return null;
	}
}
