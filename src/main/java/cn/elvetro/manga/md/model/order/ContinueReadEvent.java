package cn.elvetro.manga.md.model.order;

/**
 * The manga id and chapter id a web page passes to continueRead, stored as given.
 */
public class ContinueReadEvent {
	public int mangaId;
	public int chapterId;

	public ContinueReadEvent(int mangaId, int chapterId) {
		this.mangaId = mangaId;
		this.chapterId = chapterId;
	}
}
