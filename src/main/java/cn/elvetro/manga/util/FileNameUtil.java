/*
 * Swaps the text after the last dot for newExtension, so "a/b.txt" with "png" gives "a/b.png";
 * with no dot str is returned unchanged, and a null argument gives null.
 */
package cn.elvetro.manga.util;

public class FileNameUtil {
    public static String replaceExtension (String str, String newExtension) {
    	if (str != null && newExtension != null) {
 	    	int index = str.lastIndexOf('.');
 	    	if (index >= 0) {
 	    		str = str.substring(0, index + 1) + newExtension;
 	    	}
     	} else {
     		str = null;
     	}
    	return str;
    }
}
