package cn.elvetro.manga.md.model.order;

/**
 * start and end are stored as given; their order is not checked.
 */
public class ContinueReadEvent {
	public int start;
	public int end;

	public ContinueReadEvent(int start, int end) {
		this.start = start;
		this.end = end;
	}
}
