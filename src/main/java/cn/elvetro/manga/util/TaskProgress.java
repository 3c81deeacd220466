package cn.elvetro.manga.util;

/**
 * One progress report of a background task: a type code, a value and an optional extra, as text.
 */
public class TaskProgress {
	public int type;
	public String value;
	public String extra;

	public TaskProgress(int type, String value) {
		this(type, value, null);
	}

	public TaskProgress(int type, String value, String extra) {
		this.type = type;
		this.value = value;
		this.extra = extra;
	}
}
