/*
 * Lets the signed-in user redeem a conversion code. Tapping submit reads the code from the edit
 * text, rejects an empty one with a toast, and otherwise starts ConversionCodeTask with the
 * session token. The task shows a shared progress dialog before running, calls
 * ApiClient.redeemCode in the background, then hides the dialog. Success shows the returned info
 * in a dialog whose OK button closes the screen; every failure, including no response, goes to
 * LoginExpiredHandler.
 */
package cn.elvetro.manga.md.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.InfoResult;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.wbk.ui.R;

public class ActivityBukaConversionCode extends BukaTranslucentActivity implements
        View.OnClickListener {
    private TextView submitView;
    private EditText codeEdit;

    /**
     * Created lazily on the first submit and reused afterwards. It stays null until then, which
     * hideProgress checks.
     */
    private ProgressDialog progressDialog;

    /**
     * The OK button finishes this activity, so a successful redemption ends the screen once the
     * user acknowledges the message.
     */
    private void showResultDialog(String code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(baseContext);
        builder.setTitle(R.string.TipsTitle);
        builder.setMessage(code);
        builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        builder.show();
    }

    private void showProgress() {
        if (progressDialog == null) {
            // The dialog is indeterminate and not cancelable, so it can't be dismissed while the
            // request runs. It stays up until showConversionResult hides it.
            progressDialog = ProgressDialog.show(this, null,
                    getString(R.string.posting_conversion), true, false);
        } else {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                String code = codeEdit.getText().toString();
                // TextUtils.isEmpty only rejects a zero-length string, so a code made of spaces is
                // still sent.
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(this, R.string.conversion_code_no_empty,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The token is read at tap time and handed to the task, which does not read
                    // the session itself.
                    String userToken = UserSession.getInstance().getUserInfo()
                            .getToken();
                    new ConversionCodeTask(code, userToken).executeTask(new Void[0]);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_buka_conversion_code);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        submitView = (TextView) findViewById(R.id.submit);
        codeEdit = (EditText) findViewById(R.id.code_edittext);
        submitView.setOnClickListener(this);
    }

    public class ConversionCodeTask extends BaseAsyncTask {
        private String code;
        private String userToken;

        public ConversionCodeTask(String code, String userToken) {
            this.code = code;
            this.userToken = userToken;
        }

        protected InfoResult requestConversion(Void... arg) {
            return new ApiClient().redeemCode(userToken, code);
        }

        protected void showConversionResult(InfoResult result) {
            hideProgress();
            // A missing response is replaced with a synthetic failure: code -1 plus the localized
            // failure message. That way the error handler below always receives a result to
            // report.
            if (result == null) {
                result = new InfoResult();
                result.code = -1;
                result.message = getResources().getString(
                        R.string.posting_conversion_failed);
            }
            if (result != null && result.code == 0) {
                showResultDialog(result.info);
            }else {
                LoginExpiredHandler.handleErrorResult(baseContext, result);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestConversion((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showConversionResult((InfoResult) result);
        }

        @Override
        protected void onPreExecute() {
            // Runs before doInBackground, so the dialog is visible for the whole request.
            showProgress();
        }
    }
}
