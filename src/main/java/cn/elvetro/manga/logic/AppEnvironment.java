package cn.elvetro.manga.logic;

import android.content.Context;

/**
 * The application context, kept for code that runs where no other context is at hand.
 */
public class AppEnvironment {
	private static Context appContext;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}
}
