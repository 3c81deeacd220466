/*
 * Reads a pack header's type, width, height and title instead of skipping it; any type other than
 * 1 makes readIndex, and so open, return false.
 */
package cn.elvetro.manga.util;

import java.io.InputStream;

public class PackHeader extends BukaPackReader {

	public int type = 0;
	public int width = 0;
	public int height = 0;
	public String title = "";

	public PackHeader() {
	}

	@Override
	public boolean skipRemaining(InputStream stream) {
		this.type = PackHeader.readInt(stream, 0);

		if (this.type != 1) {
			return false;
		}

		this.width = PackHeader.readInt(stream, 0);
		this.height = PackHeader.readInt(stream, 0);
		this.title = PackHeader.readCString(stream);

		return true;
	}

}
