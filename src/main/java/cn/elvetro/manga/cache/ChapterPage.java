/*
 * Record for one chapter entry; ChapterOrder.load fills it from a link.
 */
package cn.elvetro.manga.cache;

public class ChapterPage {
	public int id;
	public int offset;
	public int length;
    public String name;
}
