/*
 * Reads the index of a pack file that starts with the magic "buka" and opens streams on its named
 * entries. open reads the file once: the magic, a little-endian header length and header body,
 * then an index length and a list of records. Each record holds two ints and a zero-terminated
 * UTF-8 name and is stored by name in entries. skipRemaining is the hook that consumes the header
 * body, so subclasses can parse it there. openEntry later reopens the file and passes the stored
 * pair for a name to ClosingSegmentStream, so open must succeed before any entry can be opened.
 */
package cn.elvetro.manga.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class BukaPackReader {
	int dataEnd;
	File file;
	Map<String, LongPair> entries;

	/**
	 * Maps a signed byte to 0..255: -1 becomes 255.
	 */
	public static int toUnsigned(byte b) {
		return (b >= 0) ? b : (b + 256);
	}

	public static int readInt(InputStream stream, int default_value) {
		int result = default_value;

		do {
			byte[] bytes = readBytes(stream, 4);

			if (bytes == null) {
				break;
			}

			int b1 = toUnsigned(bytes[0]);
			int b2 = toUnsigned(bytes[1]);
			int b3 = toUnsigned(bytes[2]);
			int b4 = toUnsigned(bytes[3]);

			// Bytes are little-endian: 01 02 00 00 gives 0x0201, which is 513. With fewer than
			// four bytes available, default_value is returned instead.
			return b4 << 24 | b3 << 16 | b2 << 8 | b1;

		} while (false);

		return result;
	}

	public static String readUtf8(InputStream stream, int size) {

		String result = "";

		do {
			byte[] bytes = readBytes(stream, size);

			if (bytes == null) {
				break;
			}
			try {
				String s0 = new String(bytes, "utf-8");
				result = s0;
			} catch (UnsupportedEncodingException e) {

			}

		} while (false);

		return result;
	}

	/**
	 * Reads up to 1024 bytes, stopping at a 0 byte, a 0xFF byte or the end of available data. A
	 * name that fills all 1024 bytes without a terminator yields "".
	 */
	public static String readCString(InputStream stream) {
		String result = "";

		do {
			try {
				final int kBufSize = 1024;
				byte[] buf = new byte[kBufSize];
				int count = 0;
				for (; count < kBufSize && stream.available() > 0; ++count) {
					byte ch = (byte) stream.read();
					if (ch == 0 || ch == (byte) (-1)) {
						break;
					}
					buf[count] = ch;
				}

				if (count == kBufSize) {
					break;
				}

				return new String(buf, 0, count, "utf-8");
			} catch (IOException e) {
				break;
			}
		} while (false);

		return result;
	}

	public static byte[] readBytes(InputStream stream, int size) {
		byte[] result = null;

		try {
			// Returns null rather than a short array when fewer than size bytes are available.
			if (stream.available() >= size) {
				byte[] bytes = new byte[size];
				stream.read(bytes, 0, size);
				result = bytes;
			}
		} catch (IOException e) {

		}

		return result;
	}

	public BukaPackReader() {
		entries = new HashMap<String, LongPair>();
		file = null;
		dataEnd = 0;
	}

	public void close() {
		file = null;
		entries.clear();
	}

	public boolean open(File file) {
		boolean result = false;

		do {
			// Clears any earlier index so entries never mix two files; a null file leaves the
			// reader closed and returns false.
			this.close();

			this.file = file;

			if (this.file == null) {
				break;
			}

			InputStream bufStream = null;
			try {
				FileInputStream inputStream = new FileInputStream(file);
				bufStream = new BufferedInputStream(inputStream);
				result = readIndex(bufStream);
				bufStream.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e1) {
			}

		} while (false);

		return result;
	}

	public boolean skipRemaining(InputStream stream) {
		boolean b = false;

		try {
			stream.skip(stream.available());
			b = true;
		} catch (IOException e) {

		}
		return b;
	}

	public boolean open(String filename) {
		return open(new File(filename));
	}

	public InputStream openEntry(String name) {
		InputStream stream = null;

		do {
			if (this.file == null) {

				break;
			}

			LongPair e = entries.get(name);
			if (e == null) {

				break;
			}

			try {
				// The stored second value is narrowed to int for the segment stream.
				stream = new ClosingSegmentStream(new FileInputStream(this.file), e.start, (int) e.end);
			} catch (IOException err) {

				break;
			}

		} while (false);

		return stream;
	}
	
	public boolean readIndex(InputStream stream) {

		boolean result = true;

		do {

			try {
				String magic = BukaPackReader.readUtf8(stream, 4);
				
				if (!magic.equals("buka")) {
					result = false;
					break;
				}
				
				int header_size = BukaPackReader.readInt(stream, 0);
				if (header_size == 0) {
					result = false;
					break;
				}
				
				// header_size counts its own 4-byte length field, hence the -4 for the body that
				// follows it.
				LimitedInputStream hs = new LimitedInputStream(stream, 0,
						header_size - 4);
				if (!skipRemaining(hs)) {
					result = false;
					break;
				}

				// Whatever the hook left unread is skipped so that the index length is read at the
				// right offset; PackHeader's hook reads only some fields.
				hs.skip(hs.available());

				int index_size = BukaPackReader.readInt(stream, 0);
				if (index_size == 0) {
					result = false;
					break;
				}

				LimitedInputStream is = new LimitedInputStream(stream, 0,
						index_size - 4);

				// A zero start, a zero second value or an empty name ends the index early, so such
				// records are never stored.
				while (is.available() > 0) {
					LongPair e = new LongPair();

					e.start = BukaPackReader.readInt(is, 0);
					if (e.start == 0) {
						break;
					}

					e.end = BukaPackReader.readInt(is, 0);
					if (e.end == 0) {
						break;
					}

					String name = BukaPackReader.readCString(is);
					if (name.equals("")) {
						break;
					}

					entries.put(name, e);
				}
				
				hs.close();
				is.close();				

				// Offset just past the index: the 4 magic bytes plus both length-prefixed
				// sections.
				dataEnd = 4 + header_size + index_size;

			} catch (IOException e) {
				result = false;
				dataEnd = 0;
				break;
			}

		} while (false);

		return result;
	}

	public boolean hasEntry(String name) {
		LongPair e = entries.get(name);
		return (e != null);
	}
}
