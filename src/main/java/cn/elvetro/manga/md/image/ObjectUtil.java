package cn.elvetro.manga.md.image;

/**
 * Null-safe equality for the items' equals methods.
 */
public class ObjectUtil {
	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
