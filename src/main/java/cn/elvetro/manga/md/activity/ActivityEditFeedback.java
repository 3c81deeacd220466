/*
 * Collects free-text feedback and a contact string and posts them to the server together with
 * device details. onCreate binds the views, reads the conversation type from the intent and shows
 * its tip as the title, and each text change updates a character counter. Submitting checks that
 * both fields are non-empty after trimming, then runs FeedbackPoster, which gathers user and
 * device data when created, sends it in doInBackground and reports the result with a toast,
 * finishing the screen only on success.
 */
package cn.elvetro.manga.md.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.manga.logic.AppVersion;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.ChannelInfo;
import cn.elvetro.manga.logic.ServerTypeHelper;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.image.KeyboardHeightWatcher;
import cn.elvetro.manga.md.push.PushManager;
import cn.elvetro.manga.md.model.i.FeedbackItem;
import cn.elvetro.manga.md.model.i.FeedbackList;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.wbk.ui.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEditFeedback extends BukaTranslucentActivity {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.title)
    TextView titleTv;
    @BindView(R.id.feedback)
    EditText feedbackEt;
    @BindView(R.id.feedback_text_num)
    TextView feedbackTextNumTv;
    @BindView(R.id.contact)
    EditText contactEt;

    private ProgressDialog progressDialog;

    private void showToast(int textRes) {
        Toast.makeText(baseContext, textRes, Toast.LENGTH_LONG)
                .show();
    }

    /**
     * The indeterminate, non-cancelable dialog is created on first use; later submissions reshow
     * the same instance.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(ActivityEditFeedback.this,
                    null, getString(R.string.posting_feedback), true, false);
        } else {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @OnTextChanged(callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED,value = R.id.feedback)
    void afterFeedbackTextChange() {
        // Counts the raw text, including surrounding whitespace that submission trims away.
        int count = feedbackEt.getText().toString().length();
        feedbackTextNumTv.setText(getString(R.string.feedback_text_num, count));
    }

    /**
     * Conversation category sent with the feedback: 6 when extras exist without the key, and 0
     * when the intent has no extras at all.
     */
    private int conversationType;
    @OnClick(R.id.submit)
    void onClickSubmit() {
        // Whitespace-only input counts as empty after trimming.
        String content = feedbackEt.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(ActivityEditFeedback.this,
                    R.string.feedback_can_not_be_empty,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        String contact = contactEt.getText().toString().trim();
        if (TextUtils.isEmpty(contact)) {
            Toast.makeText(ActivityEditFeedback.this,
                    R.string.contact_can_not_be_empty,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        new FeedbackPoster(content, contact).executeTask();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_edit_feedback);

        KeyboardHeightWatcher.watch(this);

        // Must follow setContentView so the bound views exist; toolbar and titleTv are used just
        // below.
        ButterKnife.bind(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            conversationType = extras.getInt("conversation_type", 6);
        }
        String feedbackTip = FeedbackItem.getTipText(this, conversationType);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        titleTv.setText(feedbackTip);
    }

    private class FeedbackPoster extends BaseAsyncTask<Void, Void, FeedbackList> {
        protected String userToken;
        protected String androidId;
        protected String pushRegistrationId;
        protected String content;
        protected String contact;
        protected String deviceInfoJson;

        public FeedbackPoster(String content, String contact) {
            super();
            this.content = content;
            this.contact = contact;

            // Every request input is captured here, on the thread that creates the task, so
            // doInBackground only makes the API call.
            userToken = UserSession.getInstance().getUserInfo().getToken();
            androidId = Settings.System.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            pushRegistrationId = PushManager.getInstance().getAgent()
                    .getRegistrationId();

            JSONObject deviceInfo = new JSONObject();

            try {
                deviceInfo.put("phone_model", android.os.Build.MODEL);
                deviceInfo.put("system_sdk", android.os.Build.VERSION.SDK_INT);
                deviceInfo.put("system_build_version",
                        android.os.Build.VERSION.RELEASE);
                deviceInfo.put("app_request_version",
                        ServerTypeHelper.getServerType());

                deviceInfo.put("app_version_code", AppVersion.getVersionCode());
                deviceInfo.put("app_channel", ChannelInfo.getChannel());
                // The raw offset in milliseconds is reduced to whole hours, ignoring daylight
                // saving; e.g. 28,800,000 ms gives "8", and a 19,800,000 ms (5.5-hour) zone
                // truncates to "5".
                String timeZone = Integer.toString(java.util.TimeZone
                        .getDefault().getRawOffset()
                        / 3600 / 1000);
                deviceInfo.put("time_zone", timeZone);
                deviceInfo.put("user_id",
                        UserSession.getInstance().getUserInfo().getUserId());
            } catch (JSONException e) {
            }

            deviceInfoJson = deviceInfo.toString();
        }

        @Override
        protected FeedbackList doInBackground(Void... arg0) {
            ApiClient apiClient = new ApiClient();
            return apiClient.sendFeedback(userToken, androidId,
                    pushRegistrationId, content, conversationType,
                    deviceInfoJson, contact);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        protected void showResult(FeedbackList feedbackList) {
            hideProgress();

            // Only a non-null result with code 0 counts as success; a null result shows the
            // failure toast.
            if (feedbackList != null && feedbackList.code == 0) {
                finish();
                showToast(R.string.post_feedback_success);
            } else {
                showToast(R.string.post_feedback_failed);
            }

            // Runs for every result, null included, so the shared handler can react to an expired
            // login.
            LoginExpiredHandler.handleErrorResult(baseContext, feedbackList);
        }

        @Override
        protected void onPostExecute(FeedbackList feedbackList) {
            showResult(feedbackList);
        }
    }
}
