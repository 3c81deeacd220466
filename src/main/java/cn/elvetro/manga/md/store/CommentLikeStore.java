/*
 * Stores which comment ids the user has liked as boolean entries in a private SharedPreferences
 * file, keyed by each id's decimal text.
 */
package cn.elvetro.manga.md.store;

import android.content.Context;
import android.content.SharedPreferences;

public class CommentLikeStore {

    private static CommentLikeStore instance;

    private SharedPreferences prefs;

    private CommentLikeStore(Context context) {
        prefs = context.getSharedPreferences("comment_like", Context.MODE_PRIVATE);
    }

    /**
     * Returns null until init has been called.
     */
    public static CommentLikeStore getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // Holds the application context, so the store does not keep an activity alive.
        instance = new CommentLikeStore(context.getApplicationContext());
    }

    public boolean isLiked(int commentId) {
        return prefs.getBoolean(Integer.toString(commentId), false);
    }

    public void clearAll() {
        prefs.edit().clear().apply();
    }

    public void setLiked(int commentId) {
        prefs.edit().putBoolean(Integer.toString(commentId), true).apply();
    }
}
