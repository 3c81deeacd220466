package cn.elvetro.manga.cache;

import java.io.InputStream;

/**
 * The entries of an archive. getLength opens the archive at path and returns its status (0 when
 * open); listEntries gives the entries in page order; exists is true for an entry that is not a
 * file (a directory).
 */
interface ResourceProvider {

	/** An entry opened for reading: status 0 with its stream, or the archive's error status. */
	class Response2 {
		public int status;
		public InputStream stream;
	}

	int getLength(String path);

	Response2 openEntry(Object item);

	void clear();

	String getName(Object item);

	Object[] listEntries();

	boolean exists(Object item);
}
