/*
 * Lazily created singleton that keeps gift codes in the private "gift_code" preferences file, one
 * string per pay id under the key game_gift_<payId>. The preferences and editor are obtained on
 * first use with whichever context is passed then, and are reused on every later call.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.content.SharedPreferences;

public class GiftCodeStore {
	private static GiftCodeStore instance;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private GiftCodeStore() {}
	private SharedPreferences getPrefs(Context context)
	{
		if (prefs == null) {
			prefs=context.getSharedPreferences("gift_code", Context.MODE_PRIVATE);
		}
		return prefs;
	}
	public static GiftCodeStore getInstance() {
		if (instance == null) {
			instance=new GiftCodeStore();
		}
		return instance;
	}
	private SharedPreferences.Editor getEditor(Context context)
	{
		if (editor == null) {
			editor =getPrefs(context).edit();
		}
		return editor;
	}
	public String getGiftCode(Context context, int payId)
	{
		SharedPreferences prefs=getPrefs(context);
		String key=String.format("game_gift_%d", payId);
		
		// Returns an empty string when no code has been saved for that pay id.
		return prefs.getString(key, "");
	}
	public boolean saveGiftCode(Context context, int payId, String gitftCode)
	{
		SharedPreferences.Editor editor =getEditor(context);
		String key=String.format("game_gift_%d", payId);
		// commit writes synchronously and returns whether the write succeeded.
		return editor.putString(key, gitftCode).commit();
	}
}
