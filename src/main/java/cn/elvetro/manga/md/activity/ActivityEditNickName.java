/*
 * Changes a nickname in two modes, chosen in onCreate. When a user is logged in, the current name
 * and the token come from UserSession. Otherwise the token, the starting name and an error message
 * come from the launching intent, and the screen closes at once if no token was passed. submit
 * runs validate and starts a NickNameUpdateTask that sends the "name" field with that token. On
 * success the new name is returned to the caller in "key_new_nick_name" with RESULT_OK; only the
 * logged-in mode also updates the session.
 */
package cn.elvetro.manga.md.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.MessageResponse;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.wbk.ui.R;

public class ActivityEditNickName extends BukaTranslucentActivity {
	private EditText nickNameInput;
	private NickNameUpdateTask updateTask;
	private String originalNickName;
	private TextView errorView;
	private ProgressDialog progressDialog;
	/**
	 * Set once in onCreate; it chooses both the token used by the request and whether success
	 * writes back into UserSession.
	 */
	private boolean isSelf = false;
	/**
	 * Token from the intent, used only when isSelf is false.
	 */
	private String token;
	/**
	 * Intent-supplied message shown under the field on entry; null when logged in.
	 */
	private String errorMessage;

	private void showError(int error) {
		showError(getString(error));
	}

	/**
	 * An empty message restores the default nickname tip in the title color; any other text is
	 * shown in the warning color. So clearing an error means calling it with "", not leaving the
	 * line blank.
	 */
	private void showError(String error) {
		errorView.setText(TextUtils.isEmpty(error) ? getString(R.string.nick_name_tips)
				: error);
		errorView.setTextColor(getResources().getColor(
				TextUtils.isEmpty(error) ? R.color.text_title
						: R.color.text_warn));
	}

	private void fillNickName() {
		nickNameInput.setText(originalNickName);
		// originalNickName may be null here and then counts as empty. The cursor is capped at 32,
		// the same upper bound validate accepts: 40 characters gives 32.
		int length = originalNickName == null ? 0 : originalNickName.length();
		int index = length >= 32 ? 32 : length;
		nickNameInput.setSelection(index);
	}

	/**
	 * Every edit resets the error line to the default tip.
	 */
	private class NickNameTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			showError("");
		}
	}

	private void submit() {
		if (validate()) {
			String nickName = nickNameInput.getText().toString().trim();
			if (updateTask != null) {
				updateTask.cancel(true);
			}
			updateTask = new NickNameUpdateTask("name", nickName);
			updateTask.executeTask(new Void[0]);
		}
	}

	/**
	 * Accepts trimmed text that differs from originalNickName and is 2 to 32 characters long, both
	 * ends included. "a" and a 33-character name show the length error; empty text fails silently.
	 */
	private boolean validate() {
		String nickName = nickNameInput.getText().toString().trim();
		if (!TextUtils.isEmpty(nickName)) {
			if (nickName.equals(originalNickName)) {
				showError(R.string.nick_name_no_difference);
			} else {
				int len = nickName.length();
				if (len >= 2 && len <= 32) {
					return true;
				} else {
					showError(R.string.nick_name_length_error);
				}
			}
		}
		return false;
	}

	private class NickNameUpdateTask extends BaseAsyncTask {
		private String type;
		private String value;

		public NickNameUpdateTask(String type, String value) {
			this.type = type;
			this.value = value;
		}

		protected MessageResponse request(Void... params) {
			// The token source follows isSelf, so the intent token is used only in the
			// not-logged-in mode.
			String session = isSelf ? UserSession.getInstance().getUserInfo().getToken() : token;
			ApiClient apiClient = new ApiClient();
			return apiClient.setUserInfoField(session, type, value);
		}

		protected void handleResult(MessageResponse result) {
			super.onPostExecute(result);
			dismissProgress();
			// Code 0 finishes with RESULT_OK in both modes; only isSelf updates, saves and toasts.
			// Code 102 shows the name-taken error and then, like null or any other code, falls
			// through to the failure toast and LoginExpiredHandler.
			if (result != null) {
				if (result.code == 0) {
					if (isSelf) {
						UserSession.getInstance().getUserInfo().setUserName(value);
						UserSession.getInstance().saveNickName(ActivityEditNickName.this);
						UserSession.getInstance().notifyLogout();
						Toast.makeText(ActivityEditNickName.this,
								R.string.update_success, Toast.LENGTH_LONG)
								.show();
					}
					Intent intent = new Intent();
					intent.putExtra("key_new_nick_name", value);
					setResult(Activity.RESULT_OK, intent);
					finish();
					return;
				} else if (result.code == 102) {
					showError(R.string.nick_name_exists);
				}
			}
			Toast.makeText(ActivityEditNickName.this,
					R.string.update_failed, Toast.LENGTH_LONG).show();
			LoginExpiredHandler.handleErrorResult(ActivityEditNickName.this,
					result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return request((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((MessageResponse) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
	}

	private void showProgress() {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, null,
					getString(R.string.updating), true);
		} else {
			progressDialog.show();
		}
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (UserSession.getInstance().isLoggedIn()) {
			isSelf = true;
			originalNickName = UserSession.getInstance().getUserInfo().getUserName();
		} else {
			isSelf = false;
			token = getIntent().getStringExtra("key_token");
			// Finishing before setContentView leaves the views unset, so the rest of onCreate must
			// not run.
			if (TextUtils.isEmpty(token)) {
				finish();
				return;
			}
			errorMessage = getIntent().getStringExtra("key_error");
			originalNickName = getIntent().getStringExtra(
					"key_original_nick_name");
		}
		setContentView(R.layout.act_edit_nick_name);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.save).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});
		nickNameInput = (EditText) findViewById(R.id.nick_name);
		// The watcher is registered before fillNickName, and showError(errorMessage) runs after
		// it. That order lets an intent error replace the tip that the setText in fillNickName
		// leaves behind.
		nickNameInput.addTextChangedListener(new NickNameTextWatcher());
		errorView = (TextView) findViewById(R.id.error);
		fillNickName();
		showError(errorMessage);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any running task is cancelled and the dialog dismissed on destroy.
		if (updateTask != null) {
			updateTask.cancel(true);
			updateTask = null;
		}
		dismissProgress();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume are reported to StatReporter.
		StatReporter.onActivityPaused(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatReporter.onActivityResumed(this);
	}
}
