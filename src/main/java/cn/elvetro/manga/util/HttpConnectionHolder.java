/*
 * Holds an HTTP connection, its input stream and a BukaPackReader, and releases them. reset closes
 * the stream while ignoring close errors, disconnects, and clears content to empty and bytesRead
 * to zero; close does all of that and then releases the reader.
 */
package cn.elvetro.manga.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class HttpConnectionHolder {
	private HttpURLConnection connection;
	private InputStream stream;
	private BukaPackReader releasable;
	private String content;
	private int bytesRead;

	private static int TIMEOUT_MS = 10000;
	
	private void reset() {
		if (stream != null) {
			try {
				stream.close();
			}
			catch (IOException e) {
			}
			stream = null;
		}
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
		content = "";
		bytesRead = 0;
	}
	public void close() {
		reset();
		// Also closes and drops releasable, so no reader is kept afterwards.
		if(releasable != null) {
			releasable.close();
			releasable = null;
		}
	}
}
