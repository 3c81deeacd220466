package cn.elvetro.manga.util;

/**
 * Loads a native library by name, retrying from the app's lib directory by its mapped file name; a
 * second failure propagates.
 */
public class NativeLibLoader {	
	public static void loadNativeLibrary(String libname) {
		try {
			System.loadLibrary(libname);
		} catch (UnsatisfiedLinkError e) {
			String libpath = "/data/data/cn.elvetro.manga.ui/lib/" + System.mapLibraryName(libname); 
			System.load(libpath);
		}	
	}
}
