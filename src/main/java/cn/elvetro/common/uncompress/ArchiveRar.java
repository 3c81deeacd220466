/*
 * Binds Archive's open, close and extract operations to native methods in the "jnirar" library,
 * which is loaded once when the class initializes.
 */
package cn.elvetro.common.uncompress;

import cn.elvetro.manga.util.NativeLibLoader;

import java.io.File;

public class ArchiveRar extends Archive {

    static {
    	NativeLibLoader.loadNativeLibrary("jnirar");
    }

    public ArchiveRar(File file) {
    	super(file);
    }

    @Override
    protected native int closeArchieve();
    @Override
    protected native int extractFile(int offset,int inLimit,String password);
    @Override
    protected native int openArchieve(String path,int hasCache,String password);

}
