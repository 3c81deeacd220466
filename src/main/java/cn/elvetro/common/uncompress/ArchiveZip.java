/*
 * Binds Archive's open, close and extract operations to native methods in the "jnizip" library,
 * which is loaded once when the class initializes.
 */
package cn.elvetro.common.uncompress;

import cn.elvetro.manga.util.NativeLibLoader;

import java.io.File;

public class ArchiveZip extends Archive {

	static {
		NativeLibLoader.loadNativeLibrary("jnizip");
	}

	public ArchiveZip(File file) {
		super(file);
	}

	///---------- JNI Functions ----------------
	@Override
    protected native int openArchieve(String path,int hasCache,String password);

	
	@Override
	protected native int closeArchieve();
	
	@Override
	protected native int extractFile(int offset,int size,String password);
}
