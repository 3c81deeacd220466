/*
 * Lets a logged-in user change their password using three fields: old, new and confirmation. Focus
 * changes and text watchers check length and matching while the user edits, colouring the field at
 * fault and writing a message into errorTips through showInputError. The save button runs
 * validateInputs and, if the checks pass, starts a PasswordChangeTask. The task hashes both
 * passwords with the account email, calls ApiClient.changePassword off the main thread, and on
 * code 0 logs the user out and opens ActivityMain; any other result shows an error. progressDialog
 * and changeTask are kept in fields so the dialog is reused and a second request cannot start
 * while one is running.
 */
package cn.elvetro.manga.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.SimpleResponse;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.activity.ActivityMain;
import cn.elvetro.manga.util.AccountValidator;
import cn.elvetro.manga.util.BaseAsyncTask;

public class ActivityChangePassword extends BukaTranslucentActivity implements View.OnFocusChangeListener {

    private ProgressDialog progressDialog;
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText comparePasswordEdit;
    private TextView errorTips;
    private PasswordChangeTask changeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_change_password);

        // Without a session the layout is still shown, but no listeners are set and the edit
        // fields stay null, so the save button does nothing.
        if (!UserSession.getInstance().isLoggedIn()) {
            return;
        }

        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });

        oldPasswordEdit = (EditText) findViewById(R.id.et_old_password);
        oldPasswordEdit.setOnFocusChangeListener(this);
        oldPasswordEdit.addTextChangedListener(new PasswordTextWatcher(oldPasswordEdit));
        newPasswordEdit = (EditText) findViewById(R.id.et_new_password);
        newPasswordEdit.setOnFocusChangeListener(this);
        newPasswordEdit.addTextChangedListener(new PasswordTextWatcher(newPasswordEdit));
        comparePasswordEdit = (EditText) findViewById(R.id.et_compare_password);
        comparePasswordEdit.setOnFocusChangeListener(this);
        comparePasswordEdit.addTextChangedListener(new PasswordTextWatcher(comparePasswordEdit));

        errorTips = (TextView) findViewById(R.id.tv_error_tips);

        // Paired with the detach in onDestroy.
        StatReporter.getInstance().attach((Context) this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StatReporter.getInstance().detach();
    }

    /**
     * Resets all three fields to the normal colour first, so only the field named in this call
     * stays highlighted. Codes 2 (length) and 3 (mismatch) colour edit, so edit must be non-null
     * for them; 120 and the default case only set the message, which is why onPostExecute can pass
     * null.
     */
    private void showInputError(EditText edit, int resultCode) {
        Resources resources = getResources();
        oldPasswordEdit.setTextColor(resources.getColor(R.color.listTitle));
        newPasswordEdit.setTextColor(resources.getColor(R.color.listTitle));
        comparePasswordEdit.setTextColor(resources.getColor(R.color.listTitle));
        switch (resultCode) {
            case 120:
                errorTips.setText(R.string.passwordError);
                break;

            case 2:
                edit.setTextColor(0xffc3541b);
                errorTips.setText(R.string.passwordLengthError);
                break;

            case 3:
                edit.setTextColor(0xffc3541b);
                errorTips.setText(R.string.passwordNotMatchError);
                break;

            default:
                errorTips.setText(R.string.chagePasswordError);
                break;
        }
    }

    /**
     * Accepts 6 to 16 characters inclusive, with no trimming: a 5-character string fails and a
     * 16-character one passes.
     */
    private boolean isValidPassword(String s) {
        return s.length() >= 6 &&
                s.length() <= 16;
    }

    private boolean isBlank(String s) {
        return s == null || s.equals("");
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus && v instanceof EditText) {
            EditText codeEdit = (EditText) v;
            String code = codeEdit.getText().toString();
            // A blank field shows no error when it loses focus. A non-blank field outside 6..16 is
            // flagged, and the mismatch check is skipped for that blur.
            if (!(isBlank(code)) && !isValidPassword(code)) {
                codeEdit.setTextColor(0xffc3541b);
                showInputError(codeEdit, 2);
                return;
            }

            String oldPassword = oldPasswordEdit.getText().toString();
            String newPassword = newPasswordEdit.getText().toString();
            String comparePass = comparePasswordEdit.getText().toString();
            // A mismatch is reported only when both the new and confirmation values have valid
            // lengths, so a half-typed confirmation shows no mismatch.
            if (isValidPassword(newPassword) && isValidPassword(comparePass)
                    && !newPassword.equals(comparePass)) {
                showInputError(comparePasswordEdit, 3);
            }
        }
    }

    private void closeActivity() {
        finish();
    }

    private void onSaveClicked() {
        if (validateInputs()) {
            startChangeTask();
        }
    }

    /**
     * Checks run on trimmed copies, in order, and only the first failure is shown; startChangeTask
     * reads the fields again without trimming.
     */
    private boolean validateInputs() {
        String oldPassword = oldPasswordEdit.getText().toString().trim();
        String newPassword = newPasswordEdit.getText().toString().trim();
        String comparePass = comparePasswordEdit.getText().toString().trim();

        // Any empty field makes this return false with no message.
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(comparePass)) {
            return false;
        }

        if (!isValidPassword(oldPassword)) {
            showInputError(oldPasswordEdit, 2);
        } else if (!isValidPassword(newPassword)) {
            showInputError(newPasswordEdit, 2);
        } else if (!isValidPassword(comparePass)) {
            showInputError(comparePasswordEdit, 2);
        } else if (!newPassword.equals(comparePass)) {
            errorTips.setText(R.string.passwordNotMatchError);
        } else {
            return true;
        }

        return false;
    }

    private void startChangeTask() {
        // A new task is built only when none exists or the last one has finished. A running task
        // is kept and, since it is not PENDING, is not started again, so taps on save during a
        // request do nothing.
        if (changeTask == null || changeTask.getStatus() == AsyncTask.Status.FINISHED) {
            String oldPassword = oldPasswordEdit.getText().toString();
            String newPassword = newPasswordEdit.getText().toString();
            changeTask = new PasswordChangeTask(oldPassword, newPassword);
        }

        if (changeTask.getStatus() == AsyncTask.Status.PENDING) {
            changeTask.executeTask();
        }
    }

    /**
     * Ends the session before opening ActivityMain. CLEAR_TOP removes any activities above an
     * existing ActivityMain, and extra_task 101 is passed for ActivityMain to act on.
     */
    private void onChangeSucceeded() {
        UserSession session = UserSession.getInstance();
        session.logout(this);
        Toast.makeText(this, R.string.changePasswordSuccess, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, ActivityMain.class);
        intent.putExtra("extra_task", 101);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Neither back nor a touch outside closes this dialog; only onPostExecute dismisses it.
     */
    private ProgressDialog createProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.changePasswordTips));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatReporter.onActivityStopped(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatReporter.onActivityStarted(this);
    }

    /**
     * Each watcher is bound to one field. Any edit restores that field's colour and clears the
     * shared error text, so a message disappears as soon as the user starts correcting it.
     */
    class PasswordTextWatcher implements TextWatcher {

        private EditText target;

        public PasswordTextWatcher(EditText target) {
            this.target = target;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            Resources resources = getResources();
            target.setTextColor(resources.getColor(R.color.listTitle));
            errorTips.setText("");

            // Only edits to the confirmation field run the mismatch check again, so the error
            // shows as soon as both values have valid lengths and differ.
            if (target == comparePasswordEdit) {
                String oldPassword = oldPasswordEdit.getText().toString();
                String newPassword = newPasswordEdit.getText().toString();
                String comparePass = comparePasswordEdit.getText().toString();
                if (isValidPassword(newPassword) && isValidPassword(comparePass)
                        && !newPassword.equals(comparePass)) {
                    showInputError(comparePasswordEdit, 3);
                }
            }
        }
    }

    class PasswordChangeTask extends BaseAsyncTask<Void, Void, SimpleResponse> {

        private String oldPassword;
        private String newPassword;

        public PasswordChangeTask(String oldPassword, String newPassword) {
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }

        @Override
        protected SimpleResponse doInBackground(Void... params) {
            // Needs a logged-in session. Both passwords are hashed with the account name before
            // being sent, as the login hashes them (getSessionKey is the user key).
            String token = UserSession.getInstance().getUserInfo().getEmail();
            String oldPassword_opc = AccountValidator.hashCredential(token, this.oldPassword);
            String newPassword_opc = AccountValidator.hashCredential(token, newPassword);
            ApiClient client = new ApiClient();
            return client.changePassword(token, oldPassword_opc, newPassword_opc);
        }

        @Override
        protected void onPostExecute(SimpleResponse response) {
            super.onPostExecute(response);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // A null response and any code other than 0 or 120 both show the generic
            // change-password error.
            if (response != null) {
                switch (response.code) {
                    case 0:
                        onChangeSucceeded();
                        break;
                    case 120:
                        showInputError(null, 120);
                        break;
                    default:
                        showInputError(null, -1);
                        break;
                }
            } else {
                showInputError(null, -1);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = createProgressDialog();
            }
            progressDialog.show();
        }
    }
}
