/*
 * Queues deletions of downloaded books and chapters on an AsyncQueue and removes their files in
 * handleItem. Chapter id 0 stands for the whole book and deletes its download directory tree. Any
 * other chapter loses its picture directory, its download file and that file's .tmp sibling.
 */
package cn.elvetro.manga.service;

import cn.elvetro.manga.util.AsyncQueue;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.logic.AppPaths;

public class ChapterDeleter extends AsyncQueue<DeleteTask, Void> {

    void deleteBook(int bookId) {
        deleteChapter(bookId, 0);
    }

    void deleteChapter(int bookId, int chapterId) {
        super.enqueue(new DeleteTask(bookId, chapterId), null);
    }

    /**
     * onChapterDeleted is called before any file is removed, so an override runs while the files
     * are still present.
     */
    @Override
    protected void handleItem(DeleteTask item, Void work) {
        do {
            int bookId = item.bookId;
            int chapterId = item.chapterId;
            onChapterDeleted(bookId, chapterId);
            
            String path1 = "", path2 = "";
            if (chapterId == 0) {
                path1 = AppPaths.getDownloadDirById(bookId);
            } else {
                path1 = AppPaths.getDownloadPicDir(bookId, chapterId);
                path2 = AppPaths.getDownloadFilePath(bookId, chapterId);
            }
            if (!path1.equals("")) {
            	FileUtils.deleteTreeQuietly(path1);
            }
            
            if (!path2.equals("")) {
            	FileUtils.deletePath(path2);
            	FileUtils.deletePath(path2 + ".tmp");
            }
        } while(false);
    }

    protected void onChapterDeleted(int bookId, int chapterId) {
    }
}
