package cn.elvetro.manga.md.model.order;

/**
 * start and end are stored as given; their order is not checked.
 */
public class Range {
	public int start;
	public int end;

	public Range(int start, int end) {
		this.start = start;
		this.end = end;
	}
}
