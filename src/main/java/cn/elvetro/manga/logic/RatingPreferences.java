package cn.elvetro.manga.logic;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The score the user last gave each comic, kept on the device so the rating dialog shows it.
 * 0 means not rated.
 */
public class RatingPreferences {
	private static final String PREFS = "manga_rating";
	private static final RatingPreferences instance = new RatingPreferences();

	public static RatingPreferences getInstance() {
		return instance;
	}

	private SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public int getRating(Context context, int comicId) {
		return prefs(context).getInt(String.valueOf(comicId), 0);
	}

	public void setRating(Context context, int comicId, int score) {
		prefs(context).edit().putInt(String.valueOf(comicId), score).apply();
	}
}
