package cn.elvetro.manga.service;

/**
 * A chapter (or with chapterId 0 a whole book) to delete from the download folder.
 */
class DeleteTask {
	int bookId;
	int chapterId;

	DeleteTask(int bookId, int chapterId) {
		this.bookId = bookId;
		this.chapterId = chapterId;
	}
}
