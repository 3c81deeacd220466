/*
 * A MemoryFile whose getOutputStream returns a fresh stream that writes sequentially from offset 0
 * through writeBytes, so each new stream starts over at the beginning of the file.
 */
package cn.elvetro.manga.util;

import android.os.MemoryFile;

import java.io.IOException;
import java.io.OutputStream;

public class SharedMemoryFile extends MemoryFile {

	public SharedMemoryFile(String name, int length)
			throws IOException {
		super(name, length);
	}

	private class MemoryFileOutputStream extends OutputStream {
		private int mOffset = 0;
		private byte mSingleByte[];

		@Override
		public void write(int oneByte) throws IOException {
			if (mSingleByte == null) {
				// One reusable buffer turns each single-byte write into a one-byte array write.
				mSingleByte = new byte[1];
			}
			mSingleByte[0] = (byte) oneByte;
			write(mSingleByte, 0, 1);
		}

		@Override
		public void write(byte buffer[], int offset, int count)
				throws IOException {
			writeBytes(buffer, offset, mOffset, count);
			mOffset += count;
			// The next offset is capped at length(), so it never points past the end of the file.
			if(mOffset >= length()) mOffset = length();
		}
	}

	@Override
	public OutputStream getOutputStream() {
		return new MemoryFileOutputStream();
	}
}
