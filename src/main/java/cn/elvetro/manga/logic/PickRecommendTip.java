/*
 * Remembers in private shared preferences whether a tip still needs showing; it reads true until
 * markTipShown stores false.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.content.SharedPreferences;

public class PickRecommendTip {
	private final static String KEY_NAME = "pick_recommend_tip";
	private final static String KEY_SHOWED = "is_showed";

	public static boolean shouldShowTip(Context ctx) {
    	SharedPreferences sp = ctx.getSharedPreferences(KEY_NAME, Context.MODE_PRIVATE);
    	// Defaults to true, so the tip shows until it has been marked.
    	return sp.getBoolean(KEY_SHOWED, true);
	}

	public static void markTipShown(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(KEY_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously, so a following shouldShowTip sees false.
		sp.edit().putBoolean(KEY_SHOWED, false).commit();
	}
}
