/*
 * Runs the sign-in screen, which offers a password login and several third-party logins that all
 * end in one server call made by AccountLoginTask. A password login is checked locally by
 * validateInput, authenticated by LoginRunner, and its token is then passed through startLogin
 * into the same account task. On server code 0 the response becomes a SessionUser; it is saved
 * right away, or after a nickname is picked in a child activity. A favorites merge or clear step
 * follows, and only then does the activity close and post LoginFinishedEvent. Child screens return
 * through onActivityResult under request codes 1001 (register), 1002 (e-mail activation), 1003
 * (account attach) and 1004 (nickname).
 */
package cn.elvetro.manga.md.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.Callbacks;
import cn.elvetro.manga.logic.ChannelInfo;
import cn.elvetro.manga.logic.DownloadSync;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.RecordStore;
import cn.elvetro.manga.logic.UserInfoResponse;
import cn.elvetro.manga.logic.SocialSharePrefs;
import cn.elvetro.manga.logic.ReadSyncManager;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.ThirdPartyLogin;
import cn.elvetro.manga.logic.SessionUser;
import cn.elvetro.manga.logic.UserAccount;
import cn.elvetro.manga.logic.LoginRunner;
import cn.elvetro.manga.md.db.buka.ArticleLikeService;
import cn.elvetro.manga.md.model.order.LoginFinishedEvent;
import cn.elvetro.manga.ui.ActivityAttachBukaAccount;
import cn.elvetro.manga.ui.ActivityEmailActivation;
import cn.elvetro.manga.ui.ActivityWebView;
import cn.elvetro.manga.ui.BukaTranslucentFragmentActivity;
import cn.elvetro.manga.ui.WeiboLoginHelper;
import cn.elvetro.manga.ui.QqLoginHelper;
import cn.elvetro.manga.ui.OmpLogin;
import cn.elvetro.manga.ui.FacebookLogin;
import cn.elvetro.manga.util.AccountValidator;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.wbk.ui.R;
import org.greenrobot.eventbus.EventBus;

public class ActivityUserLogin extends BukaTranslucentFragmentActivity implements OnClickListener, ThirdPartyLogin.LoginCallback {
    private EditText userNameView;
    private EditText passwordView;

    private TextView errorView;
    private Button loginButton;
    /**
     * Read from the key_login_for_token extra. When true, a successful password or third-party
     * authentication hands the token back to the caller through finishWithToken instead of signing
     * the user in, and initViews hides the third-party row.
     */
    private boolean isSelf = false;
    /**
     * Account parameters of the most recent server login, kept so that the attach flow (request
     * 1003) can resend them with the attach type, auth type and token it returns.
     */
    private UserAccount pendingParams;
    private boolean startForRegister = false;
    /**
     * 1 for password login, or 2, 3, 5 or 10 for the third-party helper picked in onClick; it is
     * sent to the server as the account type and returned as the auth type in token mode.
     */
    private int loginType;
    private ThirdPartyLogin thirdPartyLogin;

    /**
     * User built from a successful response but held back until the nickname screen (request 1004)
     * returns a name; onNickNameSet then saves it.
     */
    private SessionUser pendingUser;

    /**
     * Copied from response.newUser; when true, promptMergeFavorites skips its dialog and backs up
     * records directly.
     */
    private boolean mergeFavorites;

    /**
     * Sticky input error: 2 (password length) and 116 (bad account format) come from
     * validateInput, and 105 and 120 come from the server. While nonzero, attemptLogin does
     * nothing and the login button stays disabled, until LoginFieldWatcher sees an edit to the
     * field the code belongs to.
     */
    private int errorCode = 0;

    private LoginFocusListener focusListener = new LoginFocusListener();

    private ProgressDialog progressDialog;
    private LoginRunner loginService;
    private LoginResultHandler loginCallback;
    private AccountLoginTask loginTask;

    private int resolveColor(int res) {
        return getResources().getColor(res);
    }

    /**
     * Dismisses any progress dialog and toasts the given message; when the message is null or
     * empty it falls back to the aouthErr string formatted with the numeric code, for example -1
     * when the task got no response.
     */
    private void showLoginError(int errorCode, String error) {
        hideProgress();
        String errorString = TextUtils.isEmpty(error) ? this.getString(R.string.aouthErr, errorCode) : error;
        Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
    }

    public static void startForResult(Activity context, int requestCode) {
        Intent i = new Intent(context, ActivityUserLogin.class);
        context.startActivityForResult(i, requestCode);
    }

    public static void start(Context context) {
        Intent i = new Intent(context, ActivityUserLogin.class);
        context.startActivity(i);
    }

    /**
     * Third-party success path: in token mode the helper's access token goes straight back to the
     * caller under the current loginType, otherwise the helper's account data starts a server
     * login with no attach data.
     */
    private void handleLoginResult(UserAccount args) {
        if (isSelf) {
            finishWithToken(loginType, args.accessToken);
        } else {
            loginWithAccount(args);
        }
    }

    /**
     * Background server login shared by every login route. The attach type, auth type and token
     * stay 0, 0 and empty unless the call comes from the attach flow.
     */
    private class AccountLoginTask extends BaseAsyncTask {
        private int accountType = 0;
        private UserAccount loginParams;
        private int attachType;
        private int authType;
        private String token;

        public AccountLoginTask(int type, UserAccount params) {
            this(type, params, 0, 0, "");
        }

        public AccountLoginTask(int type, UserAccount params, int attachType, int authType, String token) {
            accountType = type;
            loginParams = params;
            this.attachType = attachType;
            this.authType = authType;
            this.token = token;
        }

        protected UserInfoResponse runLogin(Void... unused) {
            ApiClient api = new ApiClient();
            return api.loginWithPlatform(accountType, loginParams.accessToken, loginParams.nickname, loginParams.avatarUrl, loginParams.gender, loginParams.platformToken, loginParams.platformExtra, attachType, authType, token, loginParams.openId);
        }

        /**
         * The response code selects the branch: null gives a -1 error toast, 121 starts the attach
         * screen, 122 toasts an attach failure, 0 builds and stores the user, and any other code
         * shows the server message or the bare code.
         */
        protected void onLoginFinished(UserInfoResponse response) {
            super.onPostExecute(response);
            hideProgress();

            if (response == null) {
                showErrorCode(-1);
            } else if (response.code == 121) {
                // the third-party account has to be attached to a Buka account first
                Intent intent = new Intent(ActivityUserLogin.this, ActivityAttachBukaAccount.class);
                intent.putExtra("key_account_type", accountType);
                intent.putExtra("key_user_logo", loginParams.avatarUrl);
                intent.putExtra("key_nickname", loginParams.nickname);
                startActivityForResult(intent, 1003);
            } else if (response.code == 122) {
                Toast.makeText(ActivityUserLogin.this, getString(R.string.attachFailed), Toast.LENGTH_LONG).show();
            } else if (response.code == 0) {
                UserSession session = UserSession.getInstance();

                // Server fields are copied into the session user one setter at a time.
                // setAvatarUrl receives response.userName here, and onNickNameSet later overwrites
                // that same field with the chosen nickname.
                SessionUser u = new SessionUser();
                u.setLevel(accountType);
                u.setBio(loginParams.accessToken);
                u.setEmail(loginParams.openId);
                u.setUserId(response.userId);
                u.setCity(response.headUrl);
                u.setNickname(response.userKey);
                u.setSchool(response.birthday);
                u.setAge(response.gender);
                u.setAvatarUrl(response.userName);
                u.setProvince(response.area);
                u.setBirthday(response.intro);
                u.setScore(response.mask);
                u.setSessionKey(response.bannerUrl);
                u.setRegType(response.vipStatus);
                u.setTicket(response.vipActor);
                u.setStatus(response.topicImageNum);
                u.setFlags(response.replyImageNum);
                u.setCreateTime(response.lastSignin);

                // A new user whose name conflicts, or any user whose server name is empty, is
                // parked in pendingUser while the nickname screen runs. Every other user is saved,
                // notified and synced at once.
                mergeFavorites = response.newUser;

                if (response.newUser) {
                    if (response.nameConflict) {
                        pendingUser = u;
                        startEditNickName(response.userKey, response.userName, getString(R.string.nick_name_exists));
                    } else {
                        session.setUserInfo(u);
                        session.saveUser(ActivityUserLogin.this);
                        session.notifyLogout();

                        syncAfterLogin();
                    }
                } else {
                    if (TextUtils.isEmpty(response.userName)) {
                        pendingUser = u;
                        startEditNickName(response.userKey, response.userName, "");
                    } else {
                        session.setUserInfo(u);
                        session.saveUser(ActivityUserLogin.this);
                        session.notifyLogout();

                        syncAfterLogin();
                    }
                }

                // Runs for every code-0 response, including the branches that are still waiting on
                // the nickname screen.
                SocialSharePrefs.getInstance().clearAll(ActivityUserLogin.this);
            } else {
                // Server failures with a message get a dismissable dialog; without one, the code
                // goes into the generic toast.
                if (!TextUtils.isEmpty(response.message)) {
                    showErrorDialog(response.message);
                } else {
                    showErrorCode(response.code);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runLogin((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoginFinished((UserInfoResponse) result);
        }
    }

    /**
     * Cancels any running account task, so that only the latest request can deliver a result, and
     * records the parameters for a possible attach round.
     */
    private void startAccountLogin(UserAccount params, int attachType, int authType, String token) {
        if (loginTask != null) {
            loginTask.cancel(true);
        }

        pendingParams = params;

        loginTask = new AccountLoginTask(loginType, params, attachType, authType, token);
        loginTask.executeTask(new Void[0]);
    }

    /**
     * Receives the LoginRunner outcome for password logins. Code 0 carries the user name and token
     * on to loginOrFinish with auth type 0.
     */
    class LoginResultHandler implements Callbacks.LoginListener {
        @Override
        public void onResult(int what, String arg1, int success, String userName, String token) {
            hideProgress();

            // Without a login button the views were never set up, so the result is dropped after
            // the progress dialog is hidden.
            if (loginButton != null) {
                if (what == 0) {
                    loginOrFinish(userName, token, 0);
                } else if (what == 120 || what == 105) {
                    loginButton.setEnabled(false);
                    errorCode = what;
                    showErrorState(errorCode);
                } else {
                    // 109: the e-mail address has not been activated yet
                    if (what == 109) {
                        String emailString = userNameView.getText().toString().trim().toLowerCase();
                        Intent i = new Intent(ActivityUserLogin.this, ActivityEmailActivation.class);
                        i.putExtra("key_email", emailString);
                        i.putExtra("key_msg", arg1);
                        startActivityForResult(i, 1002);
                    }

                    if (TextUtils.isEmpty(arg1))
                        Toast.makeText(ActivityUserLogin.this, getString(R.string.loginFailTips, what), Toast.LENGTH_LONG).show(); else {
                        showErrorDialog(arg1);
                    }
                }
            }
        }
    }

    /**
     * In token mode the password login returns auth type 1 with its token; otherwise the token
     * goes on to the account task through startLogin.
     */
    private void loginOrFinish(String userName, String token, int authType) {
        if (isSelf) {
            finishWithToken(1, token);
        } else {
            startLogin(userName, token, authType);
        }
    }

    /**
     * Opens the nickname editor for request 1004. The error text tells the editor why it was
     * opened; it is an empty string when the name was merely missing.
     */
    private void startEditNickName(String token, String sitNickName, String error) {
        Intent intent = new Intent(this, ActivityEditNickName.class);
        intent.putExtra("key_original_nick_name", sitNickName);
        intent.putExtra("key_token", token);
        intent.putExtra("key_error", error);
        this.startActivityForResult(intent, 1004);
    }

    /**
     * Used when the user declines the merge: background work runs under the progress dialog, then
     * the helper is torn down if the follow box was ticked, and the login finishes.
     */
    private class ClearLocalDataTask extends BaseAsyncTask {
        private CheckBox checkBox;

        public ClearLocalDataTask(CheckBox checkBox) {
            this.checkBox = checkBox;
        }

        protected Void runClearLocal(Void... unsed) {
            DownloadSync.hasAnyItem(ActivityUserLogin.this);
            ReadSyncManager.getInstance().requestSync();
            return null;
        }

        protected void onClearFinished(Void unused) {
            super.onPostExecute(unused);
            hideProgress();

            if (checkBox.isChecked()) {
                if (thirdPartyLogin != null) {
                    thirdPartyLogin.onDestroy();
                }
            }

            onLoginSuccess();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runClearLocal((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onClearFinished((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }
    }

    /**
     * Backup step for new users: today's records are backed up in the background under the
     * progress dialog, then the login finishes.
     */
    private class FavoriteSyncTask extends BaseAsyncTask {
        protected Void runSync(Void... unused) {
            RecordStore.backupTodayRecords(ActivityUserLogin.this);
            return null;
        }

        protected void onSyncFinished(Void unused) {
            super.onPostExecute(unused);
            hideProgress();

            onLoginSuccess();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runSync((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSyncFinished((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }
    }

    /**
     * Every way out of the screen goes through here, so LoginFinishedEvent is posted whether or
     * not the login succeeded.
     */
    private void exit(boolean everythingOK) {
        finish();
        EventBus.getDefault().post(new LoginFinishedEvent());
    }

    /**
     * Both fields are first reset to the normal text color, so only the field belonging to the
     * current code is shown in the warning color. The default case hides the error view but keeps
     * its layout space.
     */
    private void showErrorState(int errCode) {
        userNameView.setTextColor(resolveColor(R.color.text_title));
        passwordView.setTextColor(resolveColor(R.color.text_title));
        switch (errCode) {
            case 105:
                errorView.setText(R.string.loginUserNotExists);
                errorView.setVisibility(View.VISIBLE);
                userNameView.setTextColor(resolveColor(R.color.text_warn));
                break;

            case 120:
                errorView.setText(R.string.loginPwErr);
                errorView.setVisibility(View.VISIBLE);
                passwordView.setTextColor(resolveColor(R.color.text_warn));
                break;

            case 116:
                errorView.setText(R.string.regEmailOrPhoneErr);
                errorView.setVisibility(View.VISIBLE);
                userNameView.setTextColor(resolveColor(R.color.text_warn));

                break;
            case 2:
                errorView.setText(R.string.regPwLengthErr);
                errorView.setVisibility(View.VISIBLE);
                passwordView.setTextColor(resolveColor(R.color.text_warn));
                break;

            default:
                errorView.setText("");
                errorView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Token-mode result: the caller receives key_auth_type and key_token with RESULT_OK.
     */
    private void finishWithToken(int authType, String token) {
        Intent intent = new Intent();
        intent.putExtra("key_auth_type", authType);
        intent.putExtra("key_token", token);
        setResult(RESULT_OK, intent);

        finish();
    }

    private void loginWithAccount(UserAccount params) {
        startAccountLogin(params, 0, 0, "");
    }

    /**
     * Starts the server login for a password account as loginType 1. The account name becomes the
     * open id, and the auth type is passed as gender; it is the guide gender after registration
     * and 0 after a normal login.
     */
    private void startLogin(String userName, String token, int authType) {
        if (loginTask != null) {
            loginTask.cancel(true);
        }

        this.loginType = 1;

        UserAccount params = new UserAccount();
        params.openId = userName;
        params.accessToken = token;
        params.nickname = extractNickname(userName);
        params.gender = authType;
        pendingParams = params;

        showProgress();

        loginTask = new AccountLoginTask(loginType, params);
        loginTask.executeTask(new Void[0]);
    }

    /**
     * Returns the part before the first '@' of a valid e-mail address, and an empty string for
     * null, empty or non-e-mail input.
     */
    private String extractNickname(String account) {
        String defaultNickname = "";

        if (account != null && !TextUtils.isEmpty(account)) {
            if (AccountValidator.isValidEmail(account)) {
                String[] nameParts = account.split("@");
                if (nameParts != null && nameParts.length != 0) {
                    defaultNickname = nameParts[0];
                } else {
                    defaultNickname = "";
                }
            }
        }

        return defaultNickname;
    }

    private void startThirdPartyLogin(int type) {
        // Any previous helper is logged out and dropped first, so callbacks only come from the
        // newly chosen one.
        if (thirdPartyLogin != null) {
            thirdPartyLogin.logout();
            thirdPartyLogin = null;
        }

        switch (type) {
            case 2:
                thirdPartyLogin = new WeiboLoginHelper();
                break;

            case 3:
                thirdPartyLogin = new QqLoginHelper();
                break;

            case 5:
                thirdPartyLogin = new FacebookLogin();
                break;

            case 10:
                thirdPartyLogin = new OmpLogin();
                break;
        }

        // onClick passes only types 2, 3, 5 and 10, each of which is mapped to a helper above.
        // onResume is called before login.
        thirdPartyLogin.onResume();
        thirdPartyLogin.login(this, this);
    }

    private void showErrorCode(int errorCode) {
        showLoginError(errorCode, null);
    }

    private void showErrorDialog(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.TipsTitle);
        builder.setMessage(error);
        builder.setPositiveButton(R.string.btnOk, null);
        builder.show();
    }

    /**
     * Wires the toolbar, input fields, error label and login buttons. Focus loss and text edits
     * both feed the validation state machine through errorCode.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exit(false);
            }
        });

        View tv = toolbar.findViewById(R.id.register);
        tv.setOnClickListener(this);

        userNameView = (EditText) findViewById(R.id.user_name);
        passwordView = (EditText) findViewById(R.id.password);

        userNameView.setOnFocusChangeListener(focusListener);
        passwordView.setOnFocusChangeListener(focusListener);

        userNameView.addTextChangedListener(new LoginFieldWatcher(R.id.user_name));
        passwordView.addTextChangedListener(new LoginFieldWatcher(R.id.password));

        errorView = (TextView) findViewById(R.id.error);

        loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(this);

        findViewById(R.id.weibo).setOnClickListener(this);
        findViewById(R.id.qq).setOnClickListener(this);
        findViewById(R.id.facebook).setOnClickListener(this);
        findViewById(R.id.forget_password).setOnClickListener(this);

        findViewById(R.id.third_layout).setVisibility(isSelf ? View.GONE : View.VISIBLE);

        ImageView chinaMobileImageView = (ImageView) findViewById(R.id.china_mobile);
        chinaMobileImageView.setOnClickListener(this);
        // This image button is shown only when ChannelInfo.isMmQilin() reports true; it starts a
        // type 10 login.
        chinaMobileImageView.setVisibility(ChannelInfo.isMmQilin() ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs only when the views exist, no sticky error is set and validateInput passes. The account
     * name is trimmed and lower-cased before it is hashed together with the password.
     */
    private void attemptLogin() {
        if (userNameView == null || passwordView == null || errorCode != 0) {
            return;
        }

        if (!validateInput()) {
            return;
        }

        // A running LoginRunner is cancelled so that an older request cannot report back over a
        // newer one. The callback object is created once and reused.
        if (loginService != null) {
            loginService.cancel();
        }

        loginService = new LoginRunner();
        if (loginCallback == null) {
            loginCallback = new LoginResultHandler();
        }

        hideKeyboard();

        String username = userNameView.getText().toString().trim().toLowerCase();
        loginService.start(username, AccountValidator.hashCredential(username, passwordView.getText().toString()), loginCallback);
        showProgress();
    }

    private void openForgotPassword() {
        Intent intent = new Intent(this, ActivityWebView.class);
        intent.putExtra("key_flag", 0);
        intent.putExtra("key_title", getString(R.string.findPassword));
        intent.putExtra("key_url", "http://pwd.example/");
        startActivity(intent);
    }

    /**
     * Re-validates whenever either field loses focus, so a format error can appear before the user
     * presses login.
     */
    class LoginFocusListener implements OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                validateInput();
            }
        }
    }

    /**
     * Disables the login button and re-enables it only when both fields are filled, the account is
     * a valid e-mail or phone number, and the password is 6 to 16 characters long. For example,
     * the account "foo" sets code 116, and the password "abc12" (5 characters) sets code 2. An
     * empty field fails without setting a code, and an existing sticky code returns false straight
     * away.
     */
    private boolean validateInput() {
        loginButton.setEnabled(false);

        if (errorCode == 0) {
            showErrorState(errorCode);
            String userNameString = userNameView.getText().toString();
            String passwordString = passwordView.getText().toString();
            boolean passed = false;

            loginButton.setEnabled(false);

            if (!TextUtils.isEmpty(userNameString) && !TextUtils.isEmpty(passwordString)) {

                if (TextUtils.isEmpty(userNameString) || AccountValidator.isValidEmail(userNameString.trim()) || AccountValidator.isValidPhone(userNameString.trim())) {
                    if (TextUtils.isEmpty(passwordString) || (passwordString.length() >= 6 && passwordString.length() <= 16)) {
                        loginButton.setEnabled(true);
                        passed = true;
                    } else {
                        errorCode = 2;
                        showErrorState(errorCode);
                    }
                } else {
                    errorCode = 116;
                    showErrorState(errorCode);
                }
            }

            return passed;
        }

        return false;
    }

    /**
     * Clears the sticky error when the field it blames is edited: 116 and 105 belong to the user
     * name, 2 and 120 to the password. It then recomputes whether the button is enabled.
     */
    class LoginFieldWatcher implements TextWatcher {
        private int watchedFieldId = 0;

        public LoginFieldWatcher(int watchedFieldId) {
            this.watchedFieldId = watchedFieldId;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (errorCode != 0) {
                if (watchedFieldId == R.id.user_name && (errorCode == 116 || errorCode == 105)) {
                    errorCode = 0;
                    showErrorState(errorCode);
                } else if (watchedFieldId == R.id.password && (errorCode == 2 || errorCode == 120)) {
                    errorCode = 0;
                    showErrorState(errorCode);
                }
            }

            if (errorCode != 0) {
                loginButton.setEnabled(false);
            } else {
                String userNameString = userNameView.getText().toString();
                String passwordString = passwordView.getText().toString();

                // This is a looser check than validateInput (a non-empty name and at least 6
                // password characters), so full validation still runs when login is pressed.
                loginButton.setEnabled(!TextUtils.isEmpty(userNameString) && passwordString.length() >= 6);
            }
        }
    }

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * One progress dialog is created lazily and then reused, which lets the many hideProgress
     * calls dismiss it whichever path shows it.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null, getString(R.string.logining), true);
        } else {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Final success step, reached from the merge dialog, FavoriteSyncTask and ClearLocalDataTask.
     * It sets RESULT_OK before exiting.
     */
    private void onLoginSuccess() {
        Toast.makeText(this, R.string.userLoginSuccess, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        exit(true);
    }

    /**
     * Runs after the user has been saved to the session, because promptMergeFavorites reads the
     * user id from UserSession.
     */
    private void syncAfterLogin() {
        new ArticleLikeService().sync();
        promptMergeFavorites();
    }

    private void promptMergeFavorites() {
        if (mergeFavorites) {
            ReadSyncManager.getInstance().enqueueByAction(UserSession.getInstance().getUserInfo().getUserId());
            new FavoriteSyncTask().executeTask(new Void[0]);
        } else {
            View v = this.getLayoutInflater().inflate(R.layout.checkdialog, null);
            TextView msg = (TextView) v.findViewById(R.id.msg);
            final CheckBox check = (CheckBox) v.findViewById(R.id.check);
            msg.setText(R.string.userLoginMergeFavTips);

            LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_fllow_buka);
            final CheckBox f_c_b_=(CheckBox) v.findViewById(R.id.cb_fllow_buka);
            TextView tv=(TextView) v.findViewById(R.id.tv_fllow_content);

            // The follow option appears only for third-party logins whose helper reports
            // isSupported. For password logins (type 1) the short circuit means the helper is
            // never touched.
            if (loginType != 1 && thirdPartyLogin.isSupported()) {
                layout.setVisibility(View.VISIBLE);
                tv.setText(thirdPartyLogin.getOpenId(this));
            } else {
                layout.setVisibility(View.GONE);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.userLoginSuccess);
            builder.setCancelable(false);
            builder.setView(v);
            builder.setPositiveButton(getString(R.string.btnOk), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();

                    // With merge ticked, sync is queued for the new user id and login finishes at
                    // once. Without it, ClearLocalDataTask runs first and handles the follow box
                    // itself.
                    if (check.isChecked()) {
                        ReadSyncManager.getInstance().enqueueByAction(UserSession.getInstance().getUserInfo().getUserId());

                        if (f_c_b_.isChecked() && thirdPartyLogin != null) {
                            thirdPartyLogin.onDestroy();
                        }


                        onLoginSuccess();
                    } else {
                        new ClearLocalDataTask(f_c_b_).executeTask(new Void[0]);
                    }
                }
            });

            builder.show();
        }
    }

    /**
     * Callback from the active third-party helper: 0 is success with account data, 1 only
     * dismisses the progress dialog, 2 shows the generic error toast with code 2. Results are
     * ignored once no helper is held.
     */
    @Override
    public void onResult(int resultCode, UserAccount args) {
        if (thirdPartyLogin != null) {
            switch (resultCode) {
                case 0:
                    handleLoginResult(args);
                    break;

                case 1:
                    hideProgress();
                    break;

                case 2:
                    showErrorCode(resultCode);
                    break;
            }
        }
    }

    /**
     * The helper reports that it has a token to check; this only raises the progress dialog and
     * always lets the check go ahead.
     */
    @Override
    public boolean onTokenCheck(String token) {
        showProgress();
        return true;
    }

    /**
     * Dispatches child results by request code, then always forwards the same result to the
     * current third-party helper so it can finish its own flow.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                if (data != null && userNameView != null && passwordView != null) {
                    String username = data.getStringExtra("username");
                    String token = data.getStringExtra("token");
                    userNameView.setText(username);
                    passwordView.setText(data.getStringExtra("password"));

                    // After registration the new credentials are filled in, and the login
                    // continues with the stored guide gender as auth type.
                    loginOrFinish(username, token, SettingsPrefs.getInstance().getUserGuideGender(this));
                }
            } else {
                // If the screen was opened only to register and registration was not completed,
                // the login screen closes as well.
                if (startForRegister) {
                    this.finish();
                }
            }
        } else if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                attemptLogin();
            }
        } else if (requestCode == 1003) {
            if (data != null && resultCode == RESULT_OK) {
                int accountType = data.getIntExtra("key_attach_type", 0);
                int authType = data.getIntExtra("key_auth_type", 0);
                String token = data.getStringExtra("key_token");
                // The attach screen supplies the attach type, auth type and token, and
                // pendingParams supplies the third-party account, for a second server call.
                startAccountLogin(pendingParams, accountType, authType, token);
            } else {
                hideProgress();
                // A cancelled or empty attach result counts as a failed attach.
                Toast.makeText(this, getString(R.string.attachFailed), Toast.LENGTH_LONG).show();
            }
        } else {
            // The nickname result is used only when it is OK and names a non-empty nickname;
            // otherwise pendingUser is left unsaved.
            if (data != null && requestCode == 1004) {
                String nickName = data.getStringExtra("key_new_nick_name");
                if (resultCode == RESULT_OK && !TextUtils.isEmpty(nickName)) {
                    onNickNameSet(nickName);
                }
            }
        }

        if (thirdPartyLogin != null) {
            thirdPartyLogin.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Completes a login that was waiting on the nickname screen; it does nothing when no user is
     * pending.
     */
    public void onNickNameSet(String sitNickName) {
        if (pendingUser != null) {
            pendingUser.setAvatarUrl(sitNickName);
            UserSession session = UserSession.getInstance();
            session.setUserInfo(pendingUser);
            session.saveUser(this);
            session.notifyLogout();

            syncAfterLogin();
        }
    }

    /**
     * Swiping back leaves without going through exit, so the event is posted here to keep
     * listeners informed.
     */
    @Override
    public void onSwipeBack() {
        super.onSwipeBack();

        EventBus.getDefault().post(new LoginFinishedEvent());
    }

    @Override
    public void onBackPressed() {
        exit(false);
    }

    /**
     * Third-party buttons set loginType before starting their helper, because the account task and
     * promptMergeFavorites read that field later.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.register:
                Intent intent = new Intent(this, ActivityUserRegister.class);
                startActivityForResult(intent, 1001);
                break;
            case R.id.login:
                attemptLogin();
                break;
            case R.id.weibo:
                loginType = 2;
                startThirdPartyLogin(loginType);
                break;
            case R.id.qq:
                loginType = 3;
                startThirdPartyLogin(loginType);
                break;
            case R.id.facebook:
                // The type 5 login is offered only on API level 9 and above; older devices get a
                // toast instead.
                if (Build.VERSION.SDK_INT >= 9) {
                    loginType = 5;
                    startThirdPartyLogin(loginType);
                } else {
                    Toast.makeText(this, R.string.facebookSupportAboveApi9, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.forget_password:
                openForgotPassword();
                break;
            case R.id.china_mobile:
                loginType = 10;
                startThirdPartyLogin(loginType);
                break;
        }
    }

    /**
     * The intent extras are read before initViews because the third-party row's visibility depends
     * on isSelf.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user_login);
        isSelf = getIntent().getBooleanExtra("key_login_for_token", false);
        startForRegister = getIntent().getBooleanExtra("key_start_for_register", false);

        // In register mode the registration screen opens immediately; its result (request 1001)
        // either logs in or closes this screen.
        if (startForRegister) {
            Intent intent = new Intent(this, ActivityUserRegister.class);
            startActivityForResult(intent, 1001);
        }

        initViews();
    }
}
