/*
 * Keeps two int values per manga in the "read_progress" file: the last read chapter and a last
 * update id. init must run before getInstance, which otherwise returns null. Writes are skipped
 * when UnitFormatter.isVolumeOrChapter rejects the id.
 */
package cn.elvetro.manga.md.prefs;

import android.content.Context;

import cn.elvetro.manga.ui.UnitFormatter;

import java.util.Locale;

public class ReadProgressStore extends PrefsStore {
    public static ReadProgressStore instance;

    private ReadProgressStore(Context context) {
        super(context, "read_progress");
    }

    public static void init(Context context) {
        // The application context is kept, so the store holds no activity.
        instance = new ReadProgressStore(context.getApplicationContext());
    }

    public static ReadProgressStore getInstance() {
        return instance;
    }

    public int getLastRead(int mangaId) {
        return getInt(lastReadKey(mangaId), 0);
    }

    public void setLastRead(int mangaId, int chapterId) {
        if (UnitFormatter.isVolumeOrChapter(chapterId)) {
            putInt(lastReadKey(mangaId), chapterId);
        }
    }

    /**
     * The chapter id goes to the last-read key and the volume id to the last-update key. Each is
     * checked separately, so one can be stored while the other is skipped.
     */
    public void saveProgress(int mangaId, int chapterId, int volumeId) {
        setLastRead(mangaId, chapterId);
        setLastUpdate(mangaId, volumeId);
    }

    public int getLastUpdate(int mangaId) {
        return getInt(lastUpdateKey(mangaId), 0);
    }

    public void setLastUpdate(int mangaId, int chapterId) {
        if (UnitFormatter.isVolumeOrChapter(chapterId)) {
            putInt(lastUpdateKey(mangaId), chapterId);
        }
    }

    public void removeLastRead(int mangaId) {
        remove(lastReadKey(mangaId));
    }

    public void removeLastUpdate(int mangaId) {
        remove(lastUpdateKey(mangaId));
    }

    public void clear(int mangaId) {
        removeLastRead(mangaId);
        removeLastUpdate(mangaId);
    }

    /**
     * Locale.US keeps the digits ASCII; for example, mangaId 42 gives "last_read_42".
     */
    public String lastReadKey(int mangaId) {
        return String.format(Locale.US, "last_read_%d", mangaId);
    }

    public String lastUpdateKey(int mangaId) {
        return String.format(Locale.US, "last_update_%d", mangaId);
    }
}
