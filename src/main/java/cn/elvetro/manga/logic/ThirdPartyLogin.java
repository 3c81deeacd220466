/*
 * Base class for third-party login handlers; login is the only abstract method, and every other
 * hook defaults to a no-op, false or null.
 */
package cn.elvetro.manga.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public abstract class ThirdPartyLogin {

	public interface LoginCallback {
		boolean onTokenCheck(String token);
		void onResult(int ret, UserAccount userAccount);
	}

	public boolean isSupported() {
		return false;
	}
	
	public String getOpenId(Context context) {
		return null;
	}
	
	public void onCreate(Context context) {
		
	}

	public abstract void login(Activity context, final LoginCallback callback);
	public void logout() {}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	public void onResume() {
		
	}
	
	public void onDestroy() {
		
	}
}
