package cn.elvetro.manga.md.image;

/**
 * Reads single bits of a flag mask, such as a user's privacy mask (bit 0 hides the collection,
 * bit 1 the comments).
 */
public class BitFlagUtil {
	public static boolean isBit0Clear(int flags) {
		return (flags & 1) == 0;
	}

	public static boolean isBit1Clear(int flags) {
		return (flags & 2) == 0;
	}
}
