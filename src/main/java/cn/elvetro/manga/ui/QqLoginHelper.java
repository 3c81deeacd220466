/*
 * Signs a user in through the Tencent QQ SDK and turns the result into a UserAccount for a
 * LoginCallback. login creates the SDK instance, passes in any stored session, and starts the
 * login with a QqLoginListener; onActivityResult routes results returned through the activity to
 * the same kind of listener. A completed login gives openid, token and expiry, and once
 * listener.onTokenCheck accepts the token, fetchUserInfo requests the profile and buildAccount
 * assembles the account. The callback gets code 0 with the account, 1 on cancel and 2 on error,
 * always without an account for 1 and 2.
 */
package cn.elvetro.manga.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.elvetro.manga.R;
import cn.elvetro.manga.logic.ThirdPartyLogin;
import cn.elvetro.manga.logic.UserAccount;
import cn.elvetro.manga.logic.SessionUser;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.util.AppConfig;
import cn.elvetro.manga.util.JsonUtil;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QqLoginHelper extends ThirdPartyLogin {
	private Activity activity;
	private Tencent tencent;
	private LoginCallback listener;

	private void notifyResult(UserAccount userAccount) {
		if (listener != null) {
			listener.onResult(0, userAccount);
		}
	}

	/**
	 * An empty openid or token reports an error. A null tencent, as after logout, ends without any
	 * callback.
	 */
	private void fetchUserInfo(final String openId, final String accessToken, final String expiresIn) {
		if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(accessToken)) {
			notifyError();
			return;
		}
		if (tencent == null) {
			return;
		}
		UserInfo userInfo = new UserInfo(activity, tencent.getQQToken());
		userInfo.getUserInfo(new IUiListener() {
			@Override
			public void onError(UiError e) {
				if (listener != null) {
					listener.onResult(2, null);
				}
			}

			@Override
			public void onComplete(Object o) {
				buildAccount((JSONObject) o, openId, accessToken, expiresIn);
			}

			@Override
			public void onCancel() {
				if (listener != null) {
					listener.onResult(1, null);
				}
			}
		});
	}

	private void buildAccount(JSONObject userInfo, String openId, String accessToken, String expiresIn) {
		UserAccount userAccount = new UserAccount();
		userAccount.openId = openId;
		userAccount.accessToken = accessToken;
		// expiresIn is seconds from now, turned into an absolute millisecond time: 7776000 gives
		// now plus 7,776,000,000 ms.
		userAccount.expireTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
		userAccount.nickname = JsonUtil.optString(userInfo, "nickname", "");
		userAccount.avatarUrl = JsonUtil.optString(userInfo, "figureurl_qq_2", "");
		// The second avatar field is used only when the first is missing or empty.
		if (TextUtils.isEmpty(userAccount.avatarUrl)) {
			userAccount.avatarUrl = JsonUtil.optString(userInfo, "figureurl_qq_1", "");
		}
		String gender = JsonUtil.optString(userInfo, "gender", "");
		// Two fixed gender strings map to 1 and 2; any other or missing value gives 0.
		if (gender.equals("男")) {
			userAccount.gender = 1;
		} else if (gender.equals("女")) {
			userAccount.gender = 2;
		} else {
			userAccount.gender = 0;
		}
		notifyResult(userAccount);
	}

	private void notifyError() {
		if (listener != null) {
			listener.onResult(2, null);
		}
	}

	private void notifyCancel() {
		if (listener != null) {
			listener.onResult(1, null);
		}
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public String getOpenId(Context context) {
		return context.getString(R.string.userLoginFollowBukaWeibo);
	}

	@Override
	public void onCreate(Context context) {
		super.onCreate(context);
		// Any earlier SDK session is logged out when the helper is created.
		tencent = Tencent.createInstance(AppConfig.getClientId(), context.getApplicationContext());
		tencent.logout(context);
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results delivered through the hosting activity get the same handling as the listener
		// passed in login.
		Tencent.onActivityResultData(requestCode, resultCode, data, new QqLoginListener());
	}

	@Override
	public void login(Activity activity, LoginCallback listener) {
		this.activity = activity;
		this.listener = listener;
		tencent = Tencent.createInstance(AppConfig.getClientId(), activity.getApplicationContext());
		// For a user already logged in, stored session values are handed to the SDK before login.
		// The remaining lifetime is converted from milliseconds to seconds.
		if (UserSession.getInstance().isLoggedIn()) {
			SessionUser userInfo = UserSession.getInstance().getUserInfo();
			tencent.setOpenId(userInfo.getEmail());
			long expiredInSec = (userInfo.getUserId() - System.currentTimeMillis()) / 1000;
			tencent.setAccessToken(userInfo.getBio(), Long.toString(expiredInSec));
		}
		tencent.login(activity, "add_pic_t,add_t,get_simple_userinfo,get_user_info,get_user_profile,list_album,upload_pic,add_album", new QqLoginListener());
	}

	@Override
	public void logout() {
		// Once the listener is cleared, later SDK callbacks report nothing and no profile request
		// follows.
		tencent = null;
		listener = null;
		activity = null;
	}

	class QqLoginListener implements IUiListener {
		@Override
		public void onCancel() {
			notifyCancel();
		}

		@Override
		public void onComplete(Object o) {
			JSONObject userInfo = (JSONObject) o;
			try {
				// A missing field throws JSONException and reports an error. If
				// listener.onTokenCheck rejects the token, nothing is reported.
				String openId = userInfo.getString("openid");
				String accessToken = userInfo.getString("access_token");
				String expiresIn = userInfo.getString("expires_in");
				if (listener != null && listener.onTokenCheck(accessToken)) {
					fetchUserInfo(openId, accessToken, expiresIn);
				}
			} catch (JSONException e) {
				notifyError();
			}
		}

		@Override
		public void onError(UiError e) {
			notifyError();
		}
	}
}
