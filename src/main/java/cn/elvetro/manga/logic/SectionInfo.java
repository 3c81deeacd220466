/*
 * Serializable group of chapters with a title, a summary and a checked flag. It starts with an
 * empty item list, an empty summary and checked false.
 */
package cn.elvetro.manga.logic;

import java.io.Serializable;
import java.util.ArrayList;

public class SectionInfo implements Serializable {
	public boolean checked;
	public String title;
	public String summary;
	public ArrayList<ChapterInfo> items;

	public SectionInfo(String title) {
		this.checked = false;
		this.title = "";
		this.summary = "";
		this.items = new ArrayList<ChapterInfo>();
		// Set last, after the placeholder "", so a null argument leaves title null.
		this.title = title;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
