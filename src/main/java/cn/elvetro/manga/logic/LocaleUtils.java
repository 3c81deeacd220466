/*
 * Reads the language and country codes of the app's current locale, and the SIM card's country ISO
 * code from the telephony service, through the global application instance.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.elvetro.manga.ui.BukaApp;

public class LocaleUtils {
	public static String getLanguage() {
		return BukaApp.getInstance().getResources().getConfiguration().locale.getLanguage();
	}
	
	public static String getCountry() {
		return BukaApp.getInstance().getResources().getConfiguration().locale.getCountry();
	}
	
	public static String getSimCountry() {
		TelephonyManager telephonyManager =
		          (TelephonyManager)BukaApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSimCountryIso();
	}
}
