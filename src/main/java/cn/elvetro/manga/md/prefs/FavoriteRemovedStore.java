/*
 * Remembers, per manga id, whether a favorite was marked removed, in the "favorite_removed"
 * preferences file. One lazily created instance is shared, and keys are the manga id in decimal.
 */
package cn.elvetro.manga.md.prefs;

import android.content.Context;

import cn.elvetro.manga.ui.BukaApp;

public class FavoriteRemovedStore extends PrefsStore {

    private static volatile FavoriteRemovedStore instance;

    private FavoriteRemovedStore(Context context, String preferenceName) {
        super(context, preferenceName);
    }

    /**
     * Double-checked locking on the volatile field builds the store at most once, using the
     * BukaApp instance as context.
     */
    public static FavoriteRemovedStore getInstance() {
        if (instance == null) {
            synchronized (FavoriteRemovedStore.class) {
                if (instance == null) {
                    instance = new FavoriteRemovedStore(BukaApp.getInstance(), "favorite_removed");
                }
            }
        }
        return instance;
    }

    public void setRemoved(int mangaId, boolean removed) {
        putBoolean(String.valueOf(mangaId), removed);
    }

    public boolean isRemoved(int mangaId) {
        return getBoolean(String.valueOf(mangaId), false);
    }
}
