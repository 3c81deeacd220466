package cn.elvetro.manga.ui;

import android.app.Activity;

import cn.elvetro.manga.logic.ThirdPartyLogin;

/**
 * Sign-in through the 微博 account. Its SDK is not part of this build, so the helper reports
 * itself unsupported and every login ends with result 2 (error), as QqLoginHelper reports SDK
 * errors.
 */
public class WeiboLoginHelper extends ThirdPartyLogin {
	@Override
	public void login(Activity context, LoginCallback callback) {
		if (callback != null) {
			callback.onResult(2, null);
		}
	}
}
