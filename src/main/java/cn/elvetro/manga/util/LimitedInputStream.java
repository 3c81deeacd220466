/*
 * Wraps a stream as a window of at most size bytes, starting offset bytes in. The constructor
 * skips to the start, and every read, skip and available call is capped by the remaining count,
 * which mark and reset save and restore.
 */
package cn.elvetro.manga.util;

import java.io.IOException;
import java.io.InputStream;

class LimitedInputStream extends InputStream{
	private int remaining = 0;
	private int markRemaining = 0;
	protected InputStream source = null;
	
	public LimitedInputStream(InputStream is, long offset, int size) throws IOException {
		source = is;
		remaining = size;
		// skip may return 0 before the end, so one byte is read to make progress; a read of -1
		// means the stream ended before offset, and the loop stops.
		while (offset > 0) {
			long skipped = is.skip(offset);
			if (skipped <= 0) {
				if (is.read() == -1) {
					break;
				}
				skipped = 1;
			}
			offset -= skipped;
		}
	}

	@Override
	public int available() throws IOException {
		return Math.min(source.available(), remaining);
	}
	
	@Override
	public void close() throws IOException {
		// Only drops the reference; the wrapped stream is left open for its owner.
		source = null;
	}

	@Override
	public void mark(int readlimit) {
		markRemaining = remaining;
		source.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return source.markSupported();
	}

	@Override
	public int read() throws IOException {
		int value = -1;
		if (available() > 0) {
			value = source.read();
			if (value != -1) {
				remaining --;
			}
		}
		return value;
	}
	
	@Override
	public int read(byte[] buffer) throws IOException {
		int readLen = 0;
		
		int availableLen = available();
		if (buffer.length <= availableLen) {
			readLen = source.read(buffer);
			remaining -= readLen;
		} else {
			readLen = read(buffer, 0, availableLen);
		}
		
		return readLen;
	}

	@Override
	public int read(byte[] buffer, int offset, int readCount) throws IOException {
		int readLen = -1;
		int availableLen = available();
		if (availableLen > 0) {
			if (readCount > availableLen) {
				readCount = availableLen;
			}
			
			readLen = source.read(buffer, offset, readCount);
			remaining -= readLen;
		}
		return readLen;
	}

	@Override
	public synchronized void reset() throws IOException {
		source.reset();
		remaining = markRemaining;
	}

	@Override
	public long skip(long count) throws IOException {
		count = source.skip(count);
		// remaining goes down by what the source actually skipped, clamped at 0.
		if (count <= remaining) {
			remaining -= (int)count;
		} else {
			remaining = 0;
		}
		return count;
	}
}
