package cn.elvetro.manga.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a source stream through its parent with a start offset and a byte count; closing it also
 * closes that source and clears the field, so the source is no longer reachable afterwards.
 */
public class ClosingSegmentStream extends LimitedInputStream {
	
	public ClosingSegmentStream(InputStream stream, long offset, int totalBytes) throws IOException {
		super(stream, offset, totalBytes);
	}
	
	@Override
	public void close() throws IOException {
		source.close();
		source = null;
	}
}
