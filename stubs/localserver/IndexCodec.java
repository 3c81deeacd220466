package localserver;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Part of the local stand-in for the app's servers: packs a chapter index or an /ext/ script the
 * way util.ZipDataLoader unpacks it (zlib, then XOR with the two key ints, 4 bytes little-endian
 * each).
 */
final class IndexCodec {
	private IndexCodec() {
	}

	static byte[] encode(byte[] text, int first, int second) {
		Deflater deflater = new Deflater();
		deflater.setInput(text);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			int n = deflater.deflate(buf);
			out.write(buf, 0, n);
		}
		deflater.end();
		byte[] data = out.toByteArray();
		byte[] key = new byte[8];
		for (int i = 0; i < 4; ++i) {
			key[i] = (byte) (first >> (8 * i));
			key[4 + i] = (byte) (second >> (8 * i));
		}
		for (int i = 0; i < data.length; ++i) data[i] ^= key[i % key.length];
		return data;
	}
}
