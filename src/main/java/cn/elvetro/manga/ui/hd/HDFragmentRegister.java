/*
 * Runs account registration: the user enters an email or phone account, types a password twice
 * and, for phone accounts, a four-character verification code; the input is checked locally and
 * then submitted. Text watchers clear a shown error once the user edits the field it concerns, and
 * they enable the register button only when the required fields are filled; losing focus runs the
 * full check in checkInputs. The single int errorState holds the current error code, whether set
 * locally or returned by the server, and submitRegister goes ahead only while it is 0. Server
 * results reach the hosting activity's RegisterListener through RegisterCallback. Code requests
 * run in VercodeSendTask and start a countdown that locks the code button, and onDestroy cancels
 * whatever work is still pending.
 */
package cn.elvetro.manga.ui.hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.Callbacks;
import cn.elvetro.manga.logic.RetryIntervalResponse;
import cn.elvetro.manga.logic.SyncRunner;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.AccountValidator;
import cn.elvetro.manga.util.BaseAsyncTask;

/**
 * 注册账号界面
 */
public class HDFragmentRegister extends BukaHDBaseFragment {
    public static final String TAG = HDFragmentRegister.class.getName();
    /**
     * The order matters: index i must match the fieldHolders order built in initViews (username,
     * password, repeated password, code), since both arrays are walked with the same index.
     */
    private static final int[] LAYOUT_IDS = new int[]{R.id.layout_username, R.id.layout_password,
            R.id.layout_repassword, R.id.layout_vercode};
    /**
     * The host activity implements this and onAttach picks it up; if the activity does not
     * implement it, listener stays null and every callback is skipped.
     */
    public interface RegisterListener {
        void onRegisterSuccess(String message, int account, int userId, String name, String head);
        void onRegisterNeedConfirm(String message, String account);
        void onBack();
    }
    private RegisterListener listener;

    private View rootView;
    private Button backButton;
    private LinearLayout vercodeLayout;
    private Button getVercodeButton;
    private Button registerButton;
    private TextView switchWayText;
    /**
     * 1 selects email registration and 2, the default, selects phone registration with a code;
     * switchInputMode treats any value other than 1 like 2.
     */
    private int accountType = 2;

    private ProgressDialog progressDialog;
    private SyncRunner registerRequest;
    private RegisterCallback registerCallback;
    private VercodeSendTask vercodeTask;
    private VercodeCountdownTimer countdownTimer;
    private String username;
    private String password;
    /**
     * 0 means no error; the other values are the codes handled in showErrorState, set both by
     * local checks and by server results.
     */
    private int errorState;// 输入错误情况

    private InputHolder usernameField;
    private InputHolder passwordField;
    private InputHolder repasswordField;
    private InputHolder vercodeField;
    private InputHolder[] fieldHolders;
    private ButtonClickListener buttonClickListener = new ButtonClickListener();

    /**
     * Groups one field's container, text box and clear icon so each listener instance can act on
     * its own field.
     */
    class InputHolder {
        public RelativeLayout layout;
        public EditText editText;
        public ImageView clearButton;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The instanceof test already fails for null, so an activity without the interface leaves
        // listener null.
        if (activity != null && activity instanceof RegisterListener) {
            listener = (RegisterListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Prefills from the arguments and guesses the account type from the username: a valid
        // email gives 1, a valid phone gives 2, and anything else keeps the default 2.
        Bundle bundle = getArguments();
        if (bundle != null) {
            username = bundle.getString("key_username");
            password = bundle.getString("key_password");
            if (!TextUtils.isEmpty(username)) {
                if (AccountValidator.isValidEmail(username)) {
                    accountType = 1;
                } else if (AccountValidator.isValidPhone(username)) {
                    accountType = 2;
                }
            }
        }
        rootView = inflater.inflate(R.layout.hd_fragment_register, container, false);
        initViews();
        // Must run after initViews, because it writes to views that initViews looks up.
        switchInputMode(accountType);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelRequests();
    }

    private void initViews() {
        usernameField = new InputHolder();
        passwordField = new InputHolder();
        repasswordField = new InputHolder();
        vercodeField = new InputHolder();
        fieldHolders = new InputHolder[]{usernameField, passwordField, repasswordField, vercodeField};
        // Each layout_* container holds children with the same ids edit_text and clear_text, so
        // each lookup is scoped to that container rather than to rootView.
        for (int i = 0; i < LAYOUT_IDS.length; i++) {
            fieldHolders[i].layout = (RelativeLayout) rootView.findViewById(LAYOUT_IDS[i]);
            fieldHolders[i].editText = (EditText) fieldHolders[i].layout.findViewById(R.id.edit_text);
            fieldHolders[i].clearButton = (ImageView) fieldHolders[i].layout.findViewById(R.id.clear_text);
            fieldHolders[i].clearButton.setOnClickListener(new ClearTextListener(fieldHolders[i]));
            fieldHolders[i].editText.setOnFocusChangeListener(new FocusChangeListener(fieldHolders[i]));
            // The watcher gets the layout id rather than the holder so afterTextChanged can tell
            // which field changed when it matches error codes.
            fieldHolders[i].editText.addTextChangedListener(new InputTextWatcher(LAYOUT_IDS[i]));
        }
        backButton = (Button) rootView.findViewById(R.id.back_btn);
        backButton.setOnClickListener(buttonClickListener);
        getVercodeButton = (Button) rootView.findViewById(R.id.getVercode);
        getVercodeButton.setOnClickListener(buttonClickListener);
        registerButton = (Button) rootView.findViewById(R.id.register);
        registerButton.setOnClickListener(buttonClickListener);
        switchWayText = (TextView) rootView.findViewById(R.id.switchWay);
        switchWayText.setOnClickListener(buttonClickListener);
        vercodeLayout = (LinearLayout) rootView.findViewById(R.id.layout_vercode_all);
        // The text is set after the watchers are attached, so afterTextChanged runs and may
        // already enable the register button.
        if (!TextUtils.isEmpty(username)) {
            usernameField.editText.setText(username);
        }
        if (!TextUtils.isEmpty(password)) {
            passwordField.editText.setText(password);
        }
    }

    /**
     * Email mode hides the code row, which makes the code neither required by the watchers nor
     * checked by checkInputs; phone mode shows it.
     */
    private void switchInputMode(int inputType) {
        switch (inputType) {
            case 1:
                switchWayText.setText(R.string.hd_phone_resiter);
                usernameField.editText.setHint(R.string.usernameHint);
                usernameField.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                vercodeLayout.setVisibility(View.GONE);
                break;
            default:
                switchWayText.setText(R.string.hd_email_resiter);
                usernameField.editText.setHint(R.string.usernamePhoneHint);
                usernameField.editText.setInputType(InputType.TYPE_CLASS_PHONE);
                vercodeLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    class FocusChangeListener implements View.OnFocusChangeListener {

        private InputHolder holder;
        public FocusChangeListener(InputHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The clear icon is visible only while its field has focus.
            holder.clearButton.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            if (!hasFocus) {
                // Leaving a field triggers validation, but checkInputs does nothing except disable
                // the button while an error is already set.
                checkInputs();
            }
        }
    }

    class InputTextWatcher implements TextWatcher {

        private int layoutId;
        public InputTextWatcher(int id) {
            layoutId = id;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An error is cleared only by editing the field it concerns: for example, 3 (passwords
            // differ) clears when either password field changes, while 116 clears only on a
            // username edit.
            if (errorState != 0) {
                if (layoutId == R.id.layout_username &&
                        (errorState == 116 ||
                        errorState == 119)) {
                    errorState = 0;
                    showErrorState(errorState);
                } else if (layoutId == R.id.layout_password && errorState == 2) {
                    errorState = 0;
                    showErrorState(errorState);
                } else if ((layoutId == R.id.layout_password || layoutId == R.id.layout_repassword) &&
                        errorState == 3) {
                    errorState = 0;
                    showErrorState(errorState);
                } else if (layoutId == R.id.layout_vercode &&
                        (errorState == 16 ||
                        errorState == 4)) {
                    errorState = 0;
                    showErrorState(errorState);
                }
            }
            // 必填项都不为空时才允许注册
            String username = usernameField.editText.getText().toString();
            String password = passwordField.editText.getText().toString();
            String repassword = repasswordField.editText.getText().toString();
            String vercode = vercodeField.editText.getText().toString();
            // The code counts as required only while its row is visible; in email mode, three
            // filled fields enable the button.
            boolean enabled = !TextUtils.isEmpty(username)
                    && !TextUtils.isEmpty(password)
                    && !TextUtils.isEmpty(repassword)
                    && (vercodeLayout.getVisibility() != View.VISIBLE || !TextUtils.isEmpty(vercode));
            registerButton.setEnabled(enabled);
        }
    }

    class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.register:
                    hideKeyboard();
                    submitRegister();
                    break;
                case R.id.back_btn:
                    goBack();
                    break;
                case R.id.getVercode:
                    requestVercode();
                    break;
                case R.id.switchWay:
                    toggleAccountType();
                    break;
            }
        }
    }

    /**
     * Stores the code and shows its message as text on backButton; 0 or an unknown code blanks the
     * text. For 116 and 119 the wording depends on accountType.
     */
    private void showErrorState(int errorState) {
        this.errorState = errorState;
        switch (errorState) {
            case 116:
                backButton.setText((accountType == 1) ? R.string.regEmailErr : R.string.regPhoneErr);
                break;
            case 119:
                backButton.setText((accountType == 1) ? R.string.regEmailExists : R.string.regPhoneExists);
                break;
            case 3:
                backButton.setText(R.string.regPw2Err);
                break;
            case 2:
                backButton.setText(R.string.regPwLengthErr);
                break;
            case 4:
                backButton.setText(R.string.regVercodeLengthErr);
                break;
            case 16:
                backButton.setText(R.string.regVercodeInvalid);
                break;
            default:
                backButton.setText("");
                break;
        }
    }

    /**
     * Disables the button first, then returns false at once if an error is already set. Otherwise
     * the first failing rule wins, in this order: account format 116, password length outside 6–16
     * giving 2, mismatch 3, code length not 4 giving 4. For example, the password "abc12" has
     * length 5 and yields 2. An empty field skips its rule, so emptiness is handled only by the
     * enabled state.
     */
    private boolean checkInputs() {
        registerButton.setEnabled(false);
        if (errorState == 0) {
            showErrorState(errorState);
            String username = usernameField.editText.getText().toString();
            String password = passwordField.editText.getText().toString();
            String repassword = repasswordField.editText.getText().toString();
            String vercode = vercodeField.editText.getText().toString();
            // This holds whenever any field is non-empty or the code row is hidden, so only
            // all-empty fields in phone mode return false here.
            if (!TextUtils.isEmpty(username) ||
                    !TextUtils.isEmpty(password) ||
                    !TextUtils.isEmpty(repassword) ||
                    vercodeLayout.getVisibility() != View.VISIBLE ||
                    !TextUtils.isEmpty(vercode)) {
                if (!TextUtils.isEmpty(username) &&
                        !AccountValidator.validate(accountType, username.trim())) {
                    errorState = 116;
                    showErrorState(errorState);
                } else if (!TextUtils.isEmpty(password) && (password.length() < 6 || password.length() > 16)) {
                    errorState = 2;
                    showErrorState(errorState);
                } else if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(repassword)
                        && !repassword.equals(password)) {
                    errorState = 3;
                    showErrorState(errorState);
                } else if (vercodeLayout.getVisibility() == View.VISIBLE &&
                        !TextUtils.isEmpty(vercode) && vercode.length() != 4) {
                    errorState = 4;
                    showErrorState(errorState);
                } else {
                    // Returning true lets submitRegister go ahead; the button's enabled state
                    // separately reflects whether required fields are empty.
                    registerButton.setEnabled(!TextUtils.isEmpty(username) &&
                            !TextUtils.isEmpty(password) &&
                            !TextUtils.isEmpty(repassword) &&
                            (vercodeLayout.getVisibility() != View.VISIBLE || !TextUtils.isEmpty(vercode)));
                    return true;
                }
            }
        }
        return false;
    }

    // 校验输入内容后提交注册
    public void submitRegister() {
        // errorState is tested first, so an error that is already shown blocks submission without
        // running the checks again.
        if (errorState == 0
                && checkInputs()) {
            // Keeps at most one registration in flight by cancelling the previous runner before
            // creating a new one.
            if (registerRequest != null) {
                registerRequest.cancel();
            }
            registerRequest = new SyncRunner();
            // The callback is reused across submits and recreated only after cancelRequests has
            // cleared it.
            if (registerCallback == null) {
                registerCallback = new RegisterCallback();
            }
            String username = usernameField.editText.getText().toString();
            String password = passwordField.editText.getText().toString();
            // The hash is computed from the raw username text, while the request below sends the
            // trimmed username.
            String salt = AccountValidator.hashCredential(username, password);
            String vercode = vercodeField.editText.getText().toString().trim();
            showProgress(true);
            // The code is sent only in phone mode (type 2); email mode sends an empty string.
            registerRequest.start(accountType, username.trim(), salt, accountType != 2 ? "" : vercode,
                    registerCallback);
        }
    }
    // 注册结果
    class RegisterCallback implements Callbacks.UserInfoListener {
        @Override
        public void onResult(int code, String message, int userId, int vip,
                             String name, String picUrl) {
            // The progress dialog is hidden before any branch, so every outcome ends the busy
            // state.
            showProgress(false);
            // Codes 116, 119 and 16 become field errors that clear when the matching field is
            // edited, and 109 passes the trimmed account on for confirmation. Any other code shows
            // a toast containing the code when the message is empty, or a dialog with the message
            // otherwise.
            switch (code) {
                case 0:// 注册成功
                    if (listener != null) {
                        listener.onRegisterSuccess(message, userId, vip, name, picUrl);
                    }
                    break;
                case 109:
                    if (listener != null) {
                        String account = usernameField.editText.getText().toString().trim();
                        listener.onRegisterNeedConfirm(message, account);
                    }
                    break;
                case 116:// 无效账号
                    errorState = 116;
                    showErrorState(errorState);
                    break;
                case 119:// 账号已存在
                    errorState = 119;
                    showErrorState(errorState);
                    break;
                case 16:// 无效验证码
                    errorState = 16;
                    showErrorState(errorState);
                    break;
                default:
                    if (TextUtils.isEmpty(message)) {
                        Toast.makeText(getActivity(),
                                getActivity().getString(R.string.regFailTips, code),
                                Toast.LENGTH_LONG).show();
                    } else {
                        showErrorDialog(message);
                    }
                    break;
            }
        }
    }

    class ClearTextListener implements View.OnClickListener {

        private InputHolder holder;
        public ClearTextListener(InputHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // Setting empty text fires InputTextWatcher, which re-evaluates the button and may
            // clear an error for this field.
            holder.editText.setText("");
        }
    }

    // 获取验证码
    class VercodeSendTask extends BaseAsyncTask<Void, Void, RetryIntervalResponse> {
        private String account;
        public VercodeSendTask(String account) {
            this.account = account;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The button stays disabled during the request; a failure path or the end of the
            // countdown enables it again.
            getVercodeButton.setEnabled(false);
        }

        @Override
        protected RetryIntervalResponse doInBackground(Void... params) {
            // Runs off the main thread; a null result is handled in onPostExecute.
            return new ApiClient().getVerifyCode(1, account);
        }

        @Override
        protected void onPostExecute(RetryIntervalResponse result) {
            super.onPostExecute(result);
            String tips = "";
            if (result != null) {
                switch (result.code) {
                    case 0:// 发送验证码成功
                        if (TextUtils.isEmpty(result.message)) {
                            tips = getString(R.string.send_vercode_success);
                        } else {
                            tips = result.message;
                        }
                        // retryInterval is in seconds and is turned into milliseconds, so 30
                        // becomes 30000; 0 or a negative value keeps the default of 60 seconds.
                        long interval = 60000;
                        if (result.retryInterval > 0) {
                            interval = result.retryInterval * 1000;
                        }
                        countdownTimer = new VercodeCountdownTimer(interval);
                        countdownTimer.start();
                        break;
                    case 119:// 账号已存在
                        if (TextUtils.isEmpty(result.message)) {
                            tips = getString((accountType == 1) ? R.string.regEmailExists : R.string.regPhoneExists);
                        } else {
                            tips = result.message;
                        }
                        // Marks the username as the error field, so editing the username clears
                        // the message.
                        showErrorState(119);
                        getVercodeButton.setEnabled(true);
                        break;
                    default:// 其他错误
                        getVercodeButton.setEnabled(true);
                        tips = TextUtils.isEmpty(result.message)
                                ? getString(R.string.send_vercode_failed, result.code) : result.message;
                        break;
                }
            } else {
                // A null result is reported with code -1 in the failure message.
                getVercodeButton.setEnabled(true);
                int code = (result == null) ? -1 : result.code;
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    tips = result.message;
                } else {
                    tips = getString(R.string.send_vercode_failed, code);
                }
            }
            if (!TextUtils.isEmpty(tips)) {
                Toast.makeText(getActivity(), tips, Toast.LENGTH_SHORT).show();
            }
        }
    }

    class VercodeCountdownTimer extends CountDownTimer {

        public VercodeCountdownTimer(long millisInFuture) {
            // Fires onTick once per second until millisInFuture has elapsed.
            super(millisInFuture, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            getVercodeButton.setEnabled(false);
            // Whole seconds are shown by integer division: for example, 59400 ms left gives 59.
            getVercodeButton.setText(getString(R.string.getVercodeInNSecond, millisUntilFinished/1000));
        }

        @Override
        public void onFinish() {
            // Restores the button's label and lets the user request a new code.
            getVercodeButton.setEnabled(true);
            getVercodeButton.setText(R.string.getVercode);
        }
    }

    // 返回上个界面
    private void goBack() {
        if (listener != null) {
            listener.onBack();
        }
    }

    /**
     * Called from onDestroy. Cancelling the dialog also runs its cancel listener, and clearing
     * registerCallback makes the next submit create a new one.
     */
    private void cancelRequests() {
        if (registerRequest != null) {
            registerRequest.cancel();
        }
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        if (vercodeTask != null) {
            vercodeTask.cancel(true);
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        registerRequest = null;
        registerCallback = null;
        progressDialog = null;
    }

    /**
     * Codes are requested only for a valid phone number; a non-empty invalid entry shows 116, and
     * an empty one does nothing.
     */
    private void requestVercode() {
        String username = usernameField.editText.getText().toString();
        if (!AccountValidator.isValidPhone(username)) {
            if (!TextUtils.isEmpty(username)) {
                errorState = 116;
                showErrorState(errorState);
            }
        } else {
            // Only a finished earlier task is cancelled here, and a new task is created and
            // started in either case.
            if (vercodeTask != null && vercodeTask.getStatus() == AsyncTask.Status.FINISHED) {
                vercodeTask.cancel(true);
            }
            vercodeTask = new VercodeSendTask(username);
            vercodeTask.executeTask(new Void[0]);
        }
    }

    /**
     * The dialog is built once and reused; hide rather than dismiss keeps it for the next call.
     * Cancelling it, for example with back, also cancels the registration request.
     */
    private void showProgress(boolean show) {
        if (show) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.regProgressTips));
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel register request
                        if (registerRequest != null) {
                            registerRequest.cancel();
                        }
                    }
                });
            }
            progressDialog.show();
        } else if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
        }
    }

    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.TipsTitle);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.btnOk, null);
        builder.show();
    }

    private void toggleAccountType() {
        // Toggles between 1 and 2; any other value becomes 2.
        accountType = (accountType == 2) ? 1 : 2;
        // Inputs are cleared before the mode switch, and each setText fires the watchers, which
        // disable the button for the empty fields.
        clearInputs();
        switchInputMode(accountType);
    }

    private void clearInputs() {
        usernameField.editText.setText("");
        passwordField.editText.setText("");
        repasswordField.editText.setText("");
        vercodeField.editText.setText("");
        // Resets errorState so a message from the old mode is not left showing.
        showErrorState(0);
    }

    private void hideKeyboard() {
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
