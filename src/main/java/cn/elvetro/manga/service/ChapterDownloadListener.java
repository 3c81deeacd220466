package cn.elvetro.manga.service;

interface ChapterDownloadListener {
	/**
	 * Returning false asks the caller to stop; downloadChapter then returns 5.
	 */
	boolean onChunk(int bookId, int chapterId, long completedBytes, long totalBytes, int picType, int status, boolean update);
	
	void onSpeed(int bookId, int chapterId, long speed);
}
