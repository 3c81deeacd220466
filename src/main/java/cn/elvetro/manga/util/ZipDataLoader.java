package cn.elvetro.manga.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads the packed text of a chapter index (index2.dat, also inside a .buka pack) and of the /ext/
 * files. The format: the UTF-8 text compressed with zlib (RFC 1950, as java.util.zip.Deflater
 * writes it), then each byte XORed with the key bytes, repeated: the two key ints set by setKey
 * (the comic and chapter ids, or 0, 0), each as 4 bytes little-endian, first then second. A key
 * of 0, 0 leaves the compressed bytes as they are.
 */
public class ZipDataLoader {
	private final byte[] key = new byte[8];
	private String text = null;

	public void setKey(int first, int second) {
		for (int i = 0; i < 4; ++i) {
			key[i] = (byte) (first >> (8 * i));
			key[4 + i] = (byte) (second >> (8 * i));
		}
	}

	public boolean loadFromBytes(byte[] data) {
		text = null;
		if (data == null || data.length == 0)
			return false;
		byte[] plain = new byte[data.length];
		for (int i = 0; i < data.length; ++i)
			plain[i] = (byte) (data[i] ^ key[i % key.length]);
		Inflater inflater = new Inflater();
		inflater.setInput(plain);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					return false;
				out.write(buffer, 0, n);
			}
			text = out.toString("UTF-8");
		} catch (DataFormatException e) {
			return false;
		} catch (UnsupportedEncodingException e) {
			return false;
		} finally {
			inflater.end();
		}
		return true;
	}

	/** Reads the stream to its end and closes it. */
	public boolean loadFromStream(InputStream stream) {
		if (stream == null)
			return false;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			int n;
			while ((n = stream.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} catch (IOException e) {
			return false;
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
		return loadFromBytes(out.toByteArray());
	}

	public boolean loadFromFile(String path) {
		try {
			return loadFromStream(new FileInputStream(path));
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public String toString() {
		return text;
	}
}
