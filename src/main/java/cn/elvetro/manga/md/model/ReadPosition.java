/*
 * Records which chapter of which manga was read and when; two positions are equal when manga and
 * chapter ids match, whatever the timestamp.
 */
package cn.elvetro.manga.md.model;

public class ReadPosition {
	public int mangaId;
	public int chapterId;
	public long timestamp;
	
	public ReadPosition() {
	}
	
	public ReadPosition(int mangaId, int chapterId, long timestamp) {
		this.mangaId = mangaId;
		this.chapterId = chapterId;
		this.timestamp = timestamp;
	}
	
	public ReadPosition(ReadPosition src) {
		this.mangaId = src.mangaId;
		this.chapterId = src.chapterId;
		this.timestamp = src.timestamp;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ReadPosition) {
			ReadPosition otherObj = (ReadPosition)o;
			if (this.mangaId == otherObj.mangaId && this.chapterId == otherObj.chapterId) 
				return true;
		}
		// For a different manga or chapter this falls back to identity, so it is true only when o
		// is this same object.
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		// Uses only the two ids, in step with equals; e.g. manga 2, chapter 5 gives 67.
		return 31 * mangaId + chapterId;
	}
}
