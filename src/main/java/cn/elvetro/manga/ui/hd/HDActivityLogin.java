/*
 * Runs the sign-in screen for both username/password accounts and third-party logins (Weibo, QQ,
 * Facebook), and ends with the signed-in user stored in the UserSession singleton. Account sign-in
 * goes through attemptLogin and LoginRunner to LoginCallback, then through onAuthFinished to
 * loginWithUserName. Third-party sign-in goes through startThirdPartyLogin, whose helper calls
 * back onResult with an account that beginLogin passes to startLoginTask. Both paths meet in
 * LoginTask, which posts the account to ApiClient and then either asks for a user name, opens the
 * attach-account fragment, or calls completeLogin. loginErrorCode is shared state: the validators,
 * the text watcher and LoginCallback all set or clear it, and attemptLogin refuses to run while it
 * is nonzero.
 */
package cn.elvetro.manga.ui.hd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.Callbacks;
import cn.elvetro.manga.logic.DownloadSync;
import cn.elvetro.manga.logic.LoginRunner;
import cn.elvetro.manga.logic.RecordStore;
import cn.elvetro.manga.logic.ThirdPartyLogin;
import cn.elvetro.manga.logic.UserAccount;
import cn.elvetro.manga.logic.UserInfoResponse;
import cn.elvetro.manga.logic.ReadSyncManager;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.ui.WeiboLoginHelper;
import cn.elvetro.manga.ui.QqLoginHelper;
import cn.elvetro.manga.ui.FacebookLogin;
import cn.elvetro.manga.util.AccountValidator;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DisplayUtil;

/**
 * Also serves as the listener for the third-party helper, for the attach-account fragment and for
 * the email-activation fragment, so their results come back into the same login flow.
 */
public class HDActivityLogin extends BukaHDBaseFragmentActivity implements
		View.OnClickListener, ThirdPartyLogin.LoginCallback,
		HDFragmentAttachBukaAccount.AttachListener,
		HDFragmentEmailActivation.ActivationListener {

	/**
	 * Rebuilt on each third-party button press. It may be null after account login or onDestroy,
	 * so callbacks check it before use.
	 */
	private ThirdPartyLogin thirdPartyLogin;
	// 0 默认 1 账户登录 2 新浪微博登录 3 QQ登录 5 Facebook登录
	private int loginType = 0;
	/**
	 * Set from the server's newUser flag. completeLogin uses it to skip the merge-favourites
	 * dialog and sync straight away.
	 */
	private boolean loggedIn = false;
	private HDViewSetUserName userNameView;
	private LoginCallback loginCallback;
	/**
	 * Only one account request is live at a time: attemptLogin cancels the old runner before it
	 * starts a new one.
	 */
	private LoginRunner loginRequest;

	private EditText usernameInput;
	private EditText passwordInput;
	private TextView forgetPwdLink;

	private ImageView clearUsernameButton;
	private ImageView clearPasswordButton;

	private TextView usernameTips;
	private TextView passwordTips;
	private Button regButton;
	private Button loginButton;
	/**
	 * Set when LoginCallback highlights the register button for code 105. The next edit in either
	 * field restores the normal style.
	 */
	private boolean regButtonHighlighted = false;
	/**
	 * 0 means no error. 2 and 120 belong to the password field and 105 and 116 to the username
	 * field. While it is nonzero, the login button stays disabled and attemptLogin returns early.
	 */
	private int loginErrorCode = 0;

	private FocusChangeListener focusListener = new FocusChangeListener();
	private LoginTask loginTask;
	/**
	 * The last account returned by a third-party helper. It is kept so the attach fragment's
	 * onResult can resend it with extra parameters.
	 */
	private UserAccount pendingAccount;
	/**
	 * Checked by onBackPressed so a shown attach fragment can take the back key first.
	 */
	private HDFragmentAttachBukaAccount attachFragment;

	private ImageView sinaWeiboButton;
	private ImageView qqButton;
	private ImageView facebookButton;
	private LinearLayout thirdPartyLayout;

	// 登录后只获取token，不做用户数据同步
	private boolean loginForToken = false;

	// view size
	private int dialogWidth;
	/**
	 * All pixel values, set once in initDimensions and used by resizeWindow to size the activity
	 * window as a dialog.
	 */
	private int dialogMaxHeight;
	private int titleBarHeight;
	private int orientation;

	/**
	 * Without both account and response it hides the name view. Otherwise it shows the name entry
	 * filled with the server's user key and name, and turns its spinner off so the user can edit
	 * and save.
	 */
	private void fillUserInfo(int loginType, UserAccount account,
			UserInfoResponse response) {

		if (userNameView != null) {
			if (account == null || response == null) {
				userNameView.hide();
				return;
			}
			userNameView.setUserKey(response.userKey);
			userNameView.setText(response.userName);
			userNameView.showLoading(false);
		}
	}

	/**
	 * An empty message is replaced by the aouthErr string formatted with the code, so for example
	 * a null server result shows that text with -1.
	 */
	private void showErrorMessage(int code, String msg) {
		if (TextUtils.isEmpty(msg)) {
			msg = getString(R.string.aouthErr, code);
		}

		// hide userNameView loading
		hideUserNameLoading();

		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Extras of 0, 0 and "" mark a first attempt. The attach fragment later resends the same
	 * pendingAccount with real values.
	 */
	private void beginLogin(UserAccount account) {
		pendingAccount = account;
		startLoginTask(account, 0, 0, "");
	}

	/**
	 * In token-only mode the token is returned to the caller without a user login. Otherwise it
	 * becomes the access token of an account login with loginType 1.
	 */
	private void onAuthFinished(String username, String token) {
		if (loginForToken) {
			returnTokenResult(token);
		} else {
			loginWithUserName(username, token);
		}
	}

	/**
	 * readIntentExtras must run before bindViews, because bindViews hides the third-party row
	 * according to loginForToken.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.hd_act_login);

		readIntentExtras();
		initDimensions();
		bindViews();
	}

	/**
	 * Both text colours are reset first, so only the field tied to the code is emphasized. The
	 * non-default cases leave the other field's tip text as it was.
	 */
	private void updateErrorTips(int errorCode) {
		usernameInput.setTextColor(getResources().getColor(
				R.color.hd_listTitle));
		passwordInput.setTextColor(getResources().getColor(
				R.color.hd_listTitle));

		switch (errorCode) {
		case 2:
			passwordTips.setText(R.string.regPwLengthErr);
			passwordInput.setTextColor(getResources().getColorStateList(
					R.drawable.flat_emphasize_btn_text_color_2));
			clearPasswordButton.setVisibility(View.VISIBLE);
			break;


		case 105:
			usernameTips.setText(R.string.loginUserNotExists);
			usernameInput.setTextColor(getResources().getColorStateList(
					R.drawable.flat_emphasize_btn_text_color_2));
			clearUsernameButton.setVisibility(View.VISIBLE);
			break;

		case 116:
			usernameTips.setText(R.string.regEmailOrPhoneErr);
			usernameInput.setTextColor(getResources().getColorStateList(
					R.drawable.flat_emphasize_btn_text_color_2));
			clearUsernameButton.setVisibility(View.VISIBLE);
			break;
			
	   case 120:
			passwordTips.setText(R.string.loginPwErr);
			passwordInput.setTextColor(getResources().getColorStateList(
					R.drawable.flat_emphasize_btn_text_color_2));
			clearPasswordButton.setVisibility(View.VISIBLE);
			break;

		// Code 0 lands here, and so does any unknown code. It clears both tips and hides both
		// clear buttons.
		default:
			usernameTips.setText("");		
			passwordTips.setText("");
			clearUsernameButton.setVisibility(View.GONE);
			clearPasswordButton.setVisibility(View.GONE);
			break;
		}
	}

	private void showErrorCode(int code) {
		showErrorMessage(code, null);
	}

	/**
	 * Each task captures its own loginType, so a later change to the activity's loginType does not
	 * affect a request that is already running.
	 */
	private class LoginTask extends BaseAsyncTask {
		UserInfoResponse result;
		int loginType = 0;
		UserAccount account;
		int extraCode;
		int extraValue;
		String extraText;

		public LoginTask(int loginType, UserAccount account) {
			this.loginType = loginType;
			this.account = account;
		}

		public LoginTask(int loginType, UserAccount account, int extraCode,
				int extraValue, String extraText) {
			this.loginType = loginType;
			this.account = account;
			this.extraCode = extraCode;
			this.extraValue = extraValue;
			this.extraText = extraText;
		}

		/**
		 * Runs off the main thread and fills result, which is read in onPostExecute. A null result
		 * there means the call produced no response.
		 */
		protected Void doInBackground(Void... arg0) {
			this.result = new ApiClient().loginWithPlatform(this.loginType,
					this.account.accessToken, this.account.nickname,
					this.account.avatarUrl, this.account.gender,
					this.account.platformToken, this.account.platformExtra,
					this.extraCode, this.extraValue, this.extraText,
					this.account.openId);
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// startLoginTask and loginWithUserName cancel the previous task, and this check keeps
			// a superseded task from changing the UI.
			if (isCancelled()) {
				return;
			}

			// A null result is reported as code -1 through the default error toast.
			if (this.result == null) {
				showErrorCode(-1);
				return;
			}

			// Code 121 opens the attach-account fragment and hands it this task's login type,
			// avatar and nickname. The fragment's answer comes back through onResult(int, int,
			// String).
			if (this.result.code == 121) {
				attachFragment = new HDFragmentAttachBukaAccount();
				Bundle args = new Bundle();
				// This loginType is the task's field, which shadows the activity field of the same
				// name.
				args.putInt("key_auth_type", loginType);
				args.putString("key_user_logo", account.avatarUrl);
				args.putString("key_usernick", account.nickname);

				attachFragment.setArguments(args);
				getSupportFragmentManager().beginTransaction()
						.add(R.id.container, attachFragment,
								HDFragmentAttachBukaAccount.TAG)
						.addToBackStack(null).commit();
				return;
			}

			// Code 122 means attaching failed; the user only sees a toast and can retry.
			if (this.result.code == 122) {
				showAttachFailed();
				return;
			}
			
			// Any other nonzero code shows the server message in an alert, or falls back to the
			// generic toast when the message is empty.
			if (this.result.code != 0) {
				if (TextUtils.isEmpty(this.result.message)) {
					showErrorCode(this.result.code);
				} else {
					hideUserNameLoading();
					showAlert(this.result.message);
				}
				return;
			}

			// Only code 0 reaches here. Server fields are copied into the shared session before
			// the branch below decides whether the user must still pick a name.
			UserSession session = UserSession.getInstance();
			session.getUserInfo().setLoginType(this.loginType);
			session.getUserInfo().setPassword(this.account.accessToken);
			session.getUserInfo().setAccount(account.openId);
			session.getUserInfo().setUserId(this.result.userId);
			session.getUserInfo().setUserKey(this.result.userKey);
			session.getUserInfo().setHeadUrl(this.result.headUrl);
			session.getUserInfo().setUserId(this.result.userId);

			session.getUserInfo().setAge(this.result.gender);
			session.getUserInfo().setUserName(this.result.userName);
			session.getUserInfo().setArea(this.result.area);
			session.getUserInfo().setSchool(this.result.birthday);
			session.getUserInfo().setIntroduction(this.result.intro);
			session.getUserInfo().setPrivacyMask(this.result.mask);

			// Stored before the branches so completeLogin, which may run later from the name view,
			// knows whether this was a new user.
			loggedIn = this.result.newUser;
			// New users with a name conflict get an empty name and the name view with tips type 2.
			// Only after the name is saved do they reach proceedAfterNameSet through
			// UserNameListener.
			if (this.result.newUser) {
				// 需要重新设置用户名
				if (this.result.nameConflict) {
					if ( userNameView != null )
						userNameView.setTipsType( 2 );

					session.getUserInfo().setUserName("");
					fillUserInfo(this.loginType, account, this.result );
				} else {
					session.saveUser(HDActivityLogin.this);
					session.notifyLogout();
					proceedAfterNameSet();
				}
			} else if (this.result.userName.equals("")) {
				// 老用户名字为空
				if ( userNameView != null )
					userNameView.setTipsType( 0 );

				// An existing user whose server name is empty also goes through the name view,
				// this time with tips type 0.
				fillUserInfo(this.loginType, account, this.result );
			} else {
				session.saveUser(HDActivityLogin.this);
				session.notifyLogout();
				proceedAfterNameSet();
			}

			// Runs in every success branch, including those that wait for the user to enter a
			// name.
			UserSession.getInstance().notifyLogout();
		}

		/**
		 * These overrides connect the raw Object signatures of BaseAsyncTask to the typed Void
		 * methods above.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return doInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Void) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * 登录成功后提示并关闭页面
	 */
	private void finishLoginSuccess() {
		Toast.makeText(this, R.string.userLoginSuccess, Toast.LENGTH_SHORT)
				.show();
		// Result code 202 tells the caller the login finished. Token-only mode uses 203 in
		// returnTokenResult instead.
		setResult(202);
		finish();
	}

	/**
	 * 用户登录成功后的收尾工作
	 */
	private void proceedAfterNameSet() {
		// The single place where both LoginTask and UserNameListener finish the flow once a name
		// is settled.
		completeLogin();
	}
	
	/**
	 * A new user syncs right away. Anyone else must pass a dialog that cannot be cancelled, so the
	 * only way out is its OK button, which either syncs directly or runs MergeFavTask.
	 */
	private void completeLogin() {
	// 新用户直接同步
	if ( loggedIn )
	{
		// Queues a read-sync for the logged-in user id. It also backs up today's local records
		// before the screen closes.
		ReadSyncManager.getInstance().enqueueByAction(UserSession.getInstance().getUserInfo().getUserId());
		RecordStore.backupTodayRecords(this);
		finishLoginSuccess();
	} else {
		// The same inflated view carries both checkboxes. They are declared final so the OK
		// listener can read them when the button is pressed.
		View dia = LayoutInflater.from(this)
				.inflate(R.layout.checkdialog, null);
		TextView tv = (TextView) dia.findViewById(R.id.msg);
		final CheckBox cb = (CheckBox) dia
				.findViewById(R.id.check);

		tv.setText(R.string.userLoginMergeFavTips);

		LinearLayout fllow_buka = (LinearLayout) dia
				.findViewById(R.id.layout_fllow_buka);
		final CheckBox cb_fllow_buka = (CheckBox) dia
				.findViewById(R.id.cb_fllow_buka);
		TextView tv_fllow_txt = (TextView) dia
				.findViewById(R.id.tv_fllow_content);

		// The follow row appears only for third-party logins whose helper reports support. For
		// account login (type 1) the && stops before calling a possibly null helper.
		if (loginType != 1
				&& thirdPartyLogin.isSupported()) {

			fllow_buka.setVisibility(View.VISIBLE);
			tv_fllow_txt.setText(thirdPartyLogin.getOpenId(HDActivityLogin.this));

		} else {
			fllow_buka.setVisibility(View.GONE);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setTitle(R.string.userLoginSuccess);
		builder.setCancelable(false);
		builder.setView(dia);
		builder.setPositiveButton(getString(R.string.btnOk),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

						// Checked: only queues a sync and closes at once. Unchecked: runs
						// MergeFavTask, which does the wider sync behind a progress dialog.
						if (cb.isChecked()) {

							ReadSyncManager.getInstance().enqueueByAction(UserSession.getInstance().getUserInfo().getUserId());
							if (cb_fllow_buka.isChecked() && thirdPartyLogin != null) {
								thirdPartyLogin.onDestroy();
							}
							finishLoginSuccess();

						} else {

							new MergeFavTask(cb_fllow_buka).executeTask(new Void[0]);
						}

					}
				});

		builder.show();
	}
	}

	/**
	 * userNameView 监听器
	 */
	class UserNameListener implements HDViewSetUserName.UserNameCallback {
		@Override
		public void onCancel() {

		}

		/**
		 * Runs only while the name view still exists, so a callback after releaseResources cannot
		 * save or finish the login.
		 */
		@Override
		public void onNameSaved(String name) {
			if (userNameView != null) {
				// 更新用户名字
				UserSession.getInstance().getUserInfo().setUserName(name);
				UserSession.getInstance().saveUser(HDActivityLogin.this);

				UserSession.getInstance().notifyLogout();
				proceedAfterNameSet();
			}
		}
	}

	/**
	 * Reuses the activity's current loginType. Any running task is cancelled first, so only the
	 * newest response is acted on.
	 */
	public void startLoginTask(UserAccount account, int extraCode,
			int extraValue, String extraText) {

		if (loginTask != null)
			loginTask.cancel(true);

		loginTask = new LoginTask(loginType, account, extraCode, extraValue,
				extraText);
		loginTask.executeTask(new Void[0]);
	}

	@Override
	public void onCancel() {
		hideUserNameLoading();
	}

	/**
	 * Called by the attach fragment. It resends the remembered third-party account with the
	 * fragment's code, parameter and post data, and does nothing if no third-party account was
	 * ever received.
	 */
	@Override
	public void onResult(int errCode, int errParam, String postData) {
		if (pendingAccount != null) {
			startLoginTask(pendingAccount, errCode, errParam, postData);
		}
	}

	/**
	 * Called by the third-party helper. 0 starts the server login with the returned account, 1
	 * only hides the spinner, 2 shows the default error toast, and other codes are ignored. It
	 * returns early if the helper was already released.
	 */
	@Override
	public void onResult(int errCode, UserAccount info) {
		if (thirdPartyLogin == null)
			return;

		switch (errCode) {
		case 1:
			hideUserNameLoading();
			break;
		case 2:
			showErrorCode(errCode);
			break;
		case 0:
			beginLogin(info);
			break;
		}
	}

	/**
	 * Returning true lets the helper continue, and the spinner stays up until LoginTask or an
	 * error hides it.
	 */
	@Override
	public boolean onTokenCheck(String token) {
		showUserNameLoading();
		return true;
	}

	/**
	 * After email activation is confirmed, the same form contents are submitted again.
	 */
	@Override
	public void onConfirm(String email) {
		attemptLogin();
	}

	/**
	 * The fallback path of the merge dialog. It runs both sync calls off the main thread behind a
	 * progress dialog, then closes the screen with the normal success result.
	 */
	private class MergeFavTask extends BaseAsyncTask {

		private ProgressDialog pd;
		private CheckBox cb;

		public MergeFavTask(CheckBox cb) {
			this.cb = cb;
		}

		protected Void doInBackground(Void... arg0) {
			DownloadSync.hasAnyItem(HDActivityLogin.this);
			ReadSyncManager.getInstance().requestSync();
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (pd != null) {
				pd.dismiss();
			}
			// Follows the same follow-checkbox rule as the dialog's direct path, so both exits
			// treat the third-party helper the same way.
			if (cb.isChecked() && thirdPartyLogin != null) {
				thirdPartyLogin.onDestroy();
			}
			finishLoginSuccess();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return doInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Void) result);
		}

		/**
		 * Reuses the dialog if this task already made one. Otherwise it creates a dialog that
		 * cannot be dismissed by touching outside it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (pd == null) {
				pd = ProgressDialog.show(HDActivityLogin.this, null,
						getString(R.string.please_waiting), true);
			} else {
				pd.show();
			}
		}
	}

	/**
	 * Request 10001 is the register screen opened by openRegister; on success it fills the form
	 * and signs in with the returned token. Every other result, including a failed register
	 * result, goes to the third-party helper, whose login flows report back through this method.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 10001 && resultCode == RESULT_OK) {
			if (data != null && usernameInput != null && passwordInput != null) {
				String username = data.getStringExtra("key_username");
				String token = data.getStringExtra("key_token");

				usernameInput.setText(username);
				passwordInput.setText(data.getStringExtra("key_password"));

				onAuthFinished(username, token);
			}

			return;
		} else if (thirdPartyLogin != null) {
			thirdPartyLogin.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.TipsTitle);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.btnOk, null);
		builder.show();
	}

	/**
	 * The attach fragment gets the back key first and may consume it to handle its own steps.
	 */
	@Override
	public void onBackPressed() {
		if (attachFragment != null && attachFragment.onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Third-party buttons set loginType before they start, so LoginTask later tags the request
	 * with the matching platform (2, 3 or 5).
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loginBtn:
			attemptLogin();
			break;

		case R.id.regBtn:
			openRegister();
			break;

		case R.id.forgetPwdLink:
			openFindPassword();
			break;

		// 第三方登陆逻辑
		case R.id.login_sinaweibo:
			loginType = 2;
			startThirdPartyLogin(loginType);

			break;
		case R.id.login_qq:
			loginType = 3;
			startThirdPartyLogin(loginType);

			break;

		case R.id.login_facebook:
			loginType = 5;
			startThirdPartyLogin(loginType);
			break;

		case R.id.clear_username:
			usernameInput.setText("");
			break;

		case R.id.clear_password:
			passwordInput.setText("");
			break;

		default:
			break;
		}
	}

	/**
	 * The window is resized only when the orientation really changes, because the cap in
	 * resizeWindow depends on the screen height.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (orientation != newConfig.orientation) {
			resizeWindow();
			orientation = newConfig.orientation;
		}
	}

	/**
	 * The previous helper is logged out and dropped first, so only one platform's callbacks stay
	 * active. The method is only called with 2, 3 or 5.
	 */
	private void startThirdPartyLogin(int loginType) {
		if ( thirdPartyLogin != null ) {
			thirdPartyLogin.logout();
			thirdPartyLogin = null;
		}

		switch (loginType) {
		case 2:
			thirdPartyLogin = new WeiboLoginHelper();
			break;

		case 3:
			thirdPartyLogin = new QqLoginHelper();
			break;

		case 5:
			thirdPartyLogin = new FacebookLogin();
			break;

		default:
			break;
		}

		// onResume runs before login on the new helper, which then reports through onResult(int,
		// UserAccount).
		thirdPartyLogin.onResume();
		thirdPartyLogin.login(this, this);
	}

	/**
	 * The token from the register screen or LoginRunner is sent here as the access token of the
	 * account.
	 */
	private void loginWithUserName(String username, String password) {
		// Cancelling here means a late response from an earlier third-party task cannot overwrite
		// this account login.
		if ( loginTask != null )
			loginTask.cancel(true);

		loginType = 1;

		UserAccount account = new UserAccount();
		account.openId = username;
		account.accessToken = password;
		// The nickname is the part before the first '@' when the name is an email; for phone
		// numbers it is "".
		account.nickname = extractNameBeforeAt(username);

		showUserNameLoading();

		loginTask = new LoginTask(loginType, account);
		loginTask.executeTask(new Void[0]);
	}

	/**
	 * The height is the screen height less the system status bar and the title bar, capped at
	 * dialogMaxHeight. For example, with a 1200 px screen, a 50 px status bar, a 96 px title bar
	 * and a 1050 px cap, the result is 1054, which is capped to 1050.
	 */
	private void resizeWindow() {
		int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
		int statusBarHeight = Resources.getSystem().getDimensionPixelSize(resourceId);

		int maxHeight = DisplayUtil.getScreenHeight(this) - statusBarHeight - titleBarHeight;
		if ( maxHeight > dialogMaxHeight )
			maxHeight = dialogMaxHeight;
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		layout.width = dialogWidth;
		layout.height = maxHeight;
		getWindow().setAttributes(layout);
	}

	/**
	 * Token-only callers get the token under key_token with result code 203, and no session data
	 * is saved.
	 */
	private void returnTokenResult(String token) {
		Intent data = new Intent();
		data.putExtra("key_token", token);
		setResult(203, data);
		finish();
	}

	/**
	 * The fragment is added over the form and returns through onConfirm, which retries the login.
	 */
	private void showEmailActivation(String message, String email) {
		HDFragmentEmailActivation fragment = new HDFragmentEmailActivation();
		Bundle args = new Bundle();
		args.putString("key_msg", message);
		args.putSerializable("key_email", email);
		fragment.setArguments(args);

		getSupportFragmentManager().beginTransaction()
				.add(R.id.container, fragment)
				.addToBackStack(HDFragmentEmailActivation.TAG).commit();
	}

	private void readIntentExtras() {
		loginForToken = getIntent().getBooleanExtra("key_buka_login_for_token",
				false);
	}

	/**
	 * Returns "" for null, empty or non-email input. Otherwise it returns the text before the
	 * first '@' given by split.
	 */
	private String extractNameBeforeAt(String username) {
		String name = "";
		if (username != null && !isBlank(username)
				&& AccountValidator.isValidEmail(username)) {
			String[] ns = username.split("@");
			if (ns != null && ns.length != 0) {
				name = ns[0];
			}
		}
		return name;
	}

	/**
	 * Must run before the first resizeWindow call, because that method reads all three sizes and
	 * the stored orientation.
	 */
	private void initDimensions() {
		dialogWidth = DisplayUtil.dipToPx(380.0F, this);
		dialogMaxHeight = DisplayUtil.dipToPx(525.0F, this);
		titleBarHeight = DisplayUtil.dipToPx(48.0F, this);
		orientation = getResources().getConfiguration().orientation;
		resizeWindow();
	}

	/**
	 * Every clickable control is routed to onClick. Both fields get the focus validator and a
	 * watcher tagged with their own id.
	 */
	private void bindViews() {
		sinaWeiboButton = (ImageView) findViewById(R.id.login_sinaweibo);
		sinaWeiboButton.setOnClickListener( this );

		qqButton = (ImageView) findViewById(R.id.login_qq);
		qqButton.setOnClickListener( this );

		facebookButton = (ImageView) findViewById(R.id.login_facebook);
		facebookButton.setOnClickListener( this );

		clearUsernameButton = (ImageView) findViewById(R.id.clear_username);
		clearUsernameButton.setOnClickListener(this);

		clearPasswordButton = (ImageView) findViewById(R.id.clear_password);
		clearPasswordButton.setOnClickListener(this);

		userNameView = (HDViewSetUserName) this.findViewById(R.id.userSetNameLayout);
		userNameView.init( new UserNameListener() );
		userNameView.hide();

		usernameInput = (EditText) findViewById(R.id.username);
		passwordInput = (EditText) findViewById(R.id.password);

		usernameInput.setOnFocusChangeListener( focusListener );
		passwordInput.setOnFocusChangeListener( focusListener );

		usernameInput.addTextChangedListener(new InputTextWatcher(R.id.username));
		passwordInput.addTextChangedListener(new InputTextWatcher(R.id.password));

		usernameTips = (TextView) findViewById(R.id.loginUsernameTips);
		passwordTips = (TextView) findViewById(R.id.loginPasswordTips);

		regButton = (Button) findViewById(R.id.regBtn);
		// The buttons cannot take focus, so tapping them does not blur an input field and fire the
		// focus validator.
		regButton.setFocusable(false);
		regButton.setFocusableInTouchMode(false);
		regButton.setOnClickListener(this);

		loginButton = (Button) findViewById(R.id.loginBtn);
		loginButton.setFocusable(false);
		loginButton.setFocusableInTouchMode(false);
		loginButton.setOnClickListener(this);

		forgetPwdLink = (TextView) findViewById(R.id.forgetPwdLink);
		forgetPwdLink.setOnClickListener(this);

		thirdPartyLayout = (LinearLayout) findViewById(R.id.thirdLayout);
		// INVISIBLE keeps the layout space but hides third-party logins in token-only mode.
		thirdPartyLayout.setVisibility(loginForToken ? View.INVISIBLE
				: View.VISIBLE);
	}

	/**
	 * Only null and "" count as blank. A string of spaces does not.
	 */
	private boolean isBlank(String s) {
		return s == null || s.equals("");
	}

	@Override
	protected void onDestroy() {
		releaseResources();
		super.onDestroy();
	}

	/**
	 * Cancels every pending request, logs out the helper and nulls the views. Late callbacks see
	 * these nulls and return early instead of touching a destroyed screen.
	 */
	private void releaseResources() {
		if ( loginRequest != null )
			loginRequest.cancel();

		if ( userNameView != null ) {
			userNameView.recycle();
			userNameView = null;
		}

		if ( loginTask != null )
			loginTask.cancel(true);

		if ( thirdPartyLogin != null ) {
			thirdPartyLogin.logout();
		}

		thirdPartyLogin = null;
		loginTask = null;

		usernameInput = null;
		passwordInput = null;

		regButton = null;
		loginButton = null;

		loginRequest = null;
		loginCallback = null;
	}

	/**
	 * Runs only when the fields still exist, no error is shown and both validators pass. The
	 * validators may set a new error and show its tip.
	 */
	private void attemptLogin() {
		if ( usernameInput == null || passwordInput == null )
			return;

		// 存在本地错误
		if ( loginErrorCode != 0 )
			return;

		// 当前输入框都通过了验证
		if ( !validateUsername( ) || !validatePassword( ) )
			return;

		// Only the newest LoginRunner reports back, because the old one is cancelled first.
		if ( loginRequest != null )
			loginRequest.cancel();

		loginRequest = new LoginRunner();

		if ( loginCallback == null ) {
			loginCallback = new LoginCallback();
		}

		hideKeyboard();

		String username = usernameInput.getText().toString().trim();
		String password = passwordInput.getText().toString();
		// The runner receives the trimmed username and a value that
		// AccountValidator.hashCredential computes from both fields, not the raw password text.
		String delta = AccountValidator.hashCredential(username, password);
		loginRequest.start(username, delta, loginCallback);

		showUserNameLoading();
	}

	/**
	 * Whatever is typed so far is passed on. Request 10001 is matched in onActivityResult.
	 */
	private void openRegister() {
		Intent intent = new Intent( this, HDActivityRegister2.class );
		intent.putExtra("key_username", usernameInput.getText()
				.toString());
		intent.putExtra("key_password", passwordInput.getText()
				.toString());
		startActivityForResult(intent, 10001);
	}

	/**
	 * Opens the password recovery page in the app's web view with flag 0 and a localized title.
	 */
	private void openFindPassword() {
		Intent intent = new Intent(this, HDActivityWebView.class);
		intent.putExtra("key_flag", 0 );
		intent.putExtra("key_title",
				getString( R.string.findPassword ) );
		intent.putExtra("key_url",
				"http://pwd.manga.example/" );
		startActivity( intent );
	}

	/**
	 * An empty field fails without any error so the user is not nagged. Text that is neither an
	 * email nor a phone number sets error 116.
	 */
	private boolean validateUsername( ) {
		String text = usernameInput.getText().toString().trim();
		if ( TextUtils.isEmpty( text ))
			return false;

		if ( AccountValidator.isValidEmail(text) ||
				AccountValidator.isValidPhone(text) ) {
			return true;
		} else {
			loginErrorCode = 116;
			updateErrorTips(loginErrorCode);
		}

		return false;
	}

	/**
	 * The password is trimmed and must be 6 to 16 characters long. For example, "abc" (3
	 * characters) sets error 2, while an empty field fails quietly with no error.
	 */
	private boolean validatePassword( ) {
		String text = passwordInput.getText().toString().trim();
		if ( isBlank(text) || text.length() < 6 || text.length() > 16 ) {
			if ( !isBlank(text) && (text.length() < 6 || text.length() > 16) ) {
				loginErrorCode = 2;
				updateErrorTips(loginErrorCode);
			}
		} else {
			return true;
		}

		return false;
	}

	class InputTextWatcher implements TextWatcher {
		private int viewId = 0;

		public InputTextWatcher(int id) {
			this.viewId = id;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// An edit clears only the error tied to its own field: 105 and 116 for the username, 2
			// and 120 for the password. An error on the other field stays.
			if (loginErrorCode != 0) {
				if (viewId == R.id.username
						&& (loginErrorCode == 116 || loginErrorCode == 105)) {
					loginErrorCode = 0;
					updateErrorTips(loginErrorCode);

				} else if (viewId == R.id.password && (loginErrorCode == 2 || loginErrorCode == 120)) {
					loginErrorCode = 0;
					updateErrorTips(loginErrorCode);
				}

			}

			if ( loginErrorCode != 0 ) {
				// 不可以登录
				loginButton.setEnabled(false);
			} else {
				String username = usernameInput.getText().toString();
				String password = passwordInput.getText().toString();
				// Enabling uses the untrimmed password with no upper limit, so the 6–16 rule is
				// only enforced by validatePassword at submit time or when focus is lost.
				boolean available = !isBlank(username)
						&& password.length() >= 6;
				loginButton.setEnabled(available);
			}

			// Any edit undoes the register-button highlight from a 105 result.
			if ( regButtonHighlighted ) {
				regButtonHighlighted = false;
				regButton.setBackgroundResource( R.drawable.flat_common_btn );
				regButton.setTextColor( getResources().getColorStateList( R.drawable.flat_common_btn_text_color ) );
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}



	private void showUserNameLoading() {
		if ( userNameView != null ) {
			userNameView.showLoading(true);
			userNameView.showInput();
		}
	}

	private void hideUserNameLoading() {
		if ( userNameView != null )
			userNameView.hide();
	}

	/**
	 * Hides the spinner first so the form is usable again behind the toast.
	 */
	private void showAttachFailed() {
		hideUserNameLoading();
		Toast.makeText( this, getString(R.string.attachFailed), Toast.LENGTH_LONG).show();
	}

	/**
	 * Receives the account server's reply for attemptLogin. It first hides the spinner, then
	 * returns if the screen was already released.
	 */
	class LoginCallback implements Callbacks.LoginListener {
		@Override
		public void onResult(int errorCode, String errorMsg,
				int isFirstLogoned,
				String userName,
				String password) {
			hideUserNameLoading();
			if (loginButton == null || regButton == null)
				return;
			switch (errorCode) {
			case 0:
				onAuthFinished(userName,password);
				return;
				

			// 105 highlights the register button and then falls into the 120 block, so it also
			// disables login and shows the user-not-found tip.
			case 105:
				regButton.setBackgroundResource( R.drawable.flat_fill_emphasize_btn );
				regButton.setTextColor( getResources().getColorStateList( R.drawable.emphsize_btn_text_colors ) );
				regButtonHighlighted= true;

			case 120:
				loginButton.setEnabled( false );
				loginErrorCode = errorCode;
				updateErrorTips(loginErrorCode);

				return;
				
			// 109 opens email activation with the server message and the trimmed username as the
			// email.
			case 109:
				final String email = usernameInput.getText().toString().trim();
				showEmailActivation(errorMsg, email);
				return;

			}

			// Codes not handled above show the server message in an alert, or a toast with the
			// numeric code when the message is empty.
			if (TextUtils.isEmpty(errorMsg))
				Toast.makeText(HDActivityLogin.this,
						getString(R.string.loginFailTips, errorCode),
						Toast.LENGTH_LONG).show();
			else
				showAlert(errorMsg);

		}
	}

	/**
	 * Validates a field only when it loses focus. An error set here blocks attemptLogin until that
	 * field is edited.
	 */
	class FocusChangeListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if ( hasFocus )
				return;

			switch ( v.getId() ) {
				case R.id.username:
					validateUsername();
					break;

				case R.id.password:
					validatePassword();
					break;
			}
		}
	}

	/**
	 * Any view's window token works here; the username field's token is used.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(usernameInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

}
