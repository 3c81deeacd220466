/*
 * Plain holder for a chapter's id, text fields, tags and enabled flag, with no parsing of its own.
 */
package cn.elvetro.manga.md.model;

public class ChapterInfo {
	public int id;
	public String title;
	public String url;
	public String description;
	public String[] tags;
	public boolean enabled;
}
