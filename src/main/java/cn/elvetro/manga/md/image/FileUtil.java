package cn.elvetro.manga.md.image;

/**
 * File name helpers.
 */
public class FileUtil {
	/**
	 * The extension after the last dot of the file name, lower case, without the dot; "" when
	 * there is none.
	 */
	public static String getExtension(String path) {
		if (path == null) {
			return "";
		}
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		if (dot < 0 || dot < slash) {
			return "";
		}
		return path.substring(dot + 1).toLowerCase();
	}
}
