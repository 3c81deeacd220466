/*
 * Fetches a newer chapter index from the repository unless a failure was recorded within the last
 * hour. A failed fetch writes the current time in milliseconds to the "lt" file in the version's
 * cache directory. A later call within 3600000 ms then returns null without a request: a failure
 * at T followed by a call at T+600000 gives diff 600000, hence null. A successful fetch leaves the
 * file unchanged.
 */
package cn.elvetro.manga.cache;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.util.FileUtils;

public class PageIndexFetcher {

    public static ChapterIndex fetchRemoteIndex(final int comicId, final int chapterNo,
                                                final int chapterVersion, final int clientIndexVersion) {
        final String baseDir = AppPaths.getCacheDirByIds(comicId, chapterNo, chapterVersion);
        final String suppressPath = baseDir + "lt";
        final String lastTimeStr = FileUtils.readFileText(suppressPath);

        if (!lastTimeStr.equals("")) {
            final long currentTime = System.currentTimeMillis();
            long diff = -1;
            try {
                // An unparseable timestamp leaves diff at -1, and a timestamp in the future gives
                // a negative diff; neither suppresses the fetch.
                diff = currentTime - Long.valueOf(lastTimeStr);
            } catch (final NumberFormatException ignored) {}
            if (diff >= 0 && diff < 3600000) return null;
        }

        final ChapterRepository loader = new ChapterRepository();
        final ChapterIndex chapter = loader.getChapter(comicId, chapterNo, clientIndexVersion, chapterVersion, false);

        if (chapter == null) {
            FileUtils.writeTextFile(suppressPath, String.valueOf(System.currentTimeMillis()));
        }

        return chapter;
    }

}
