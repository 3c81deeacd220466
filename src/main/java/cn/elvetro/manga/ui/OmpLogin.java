package cn.elvetro.manga.ui;

import android.app.Activity;

import cn.elvetro.manga.logic.ThirdPartyLogin;

/**
 * Sign-in through the China Mobile account (login type 10). Its SDK is not part of this build, so
 * every login ends with result 2 (error), as FacebookLogin does.
 */
public class OmpLogin extends ThirdPartyLogin {
	@Override
	public void login(Activity context, LoginCallback callback) {
		if (callback != null) {
			callback.onResult(2, null);
		}
	}
}
