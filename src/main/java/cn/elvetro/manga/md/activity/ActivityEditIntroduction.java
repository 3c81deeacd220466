/*
 * Edits the signed-in user's introduction text and shows how many of 120 characters remain.
 * onCreate binds the views and registers the watcher before filling in the stored introduction, so
 * the counter is set from the start. The save button reaches onClick, which calls submit. submit
 * skips empty or unchanged text; otherwise it starts an IntroductionUpdateTask that sends the
 * "intro" field with the session token. A zero result code updates and saves UserSession and
 * closes the screen; anything else shows a failure toast.
 */
package cn.elvetro.manga.md.activity;

import android.app.ProgressDialog;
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

public class ActivityEditIntroduction extends BukaTranslucentActivity implements
		OnClickListener {
	private EditText introductionInput;
	private String originalIntroduction;
	private TextView errorView;
	private TextView countView;
	/**
	 * Caps the initial cursor position in onCreate; the watcher's counter uses the literal 120.
	 */
	private final int maxLength = 120;
	private IntroductionTextWatcher textWatcher = new IntroductionTextWatcher();
	private IntroductionUpdateTask updateTask;
	private ProgressDialog progressDialog;

	/**
	 * Clears the error line and refreshes the remaining count after every change. For 100
	 * characters the count shows 20; text longer than 120 makes it negative.
	 */
	private class IntroductionTextWatcher implements TextWatcher {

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
			errorView.setText("");
			countView.setText(String.valueOf(120 - s.length()));
		}
	}

	/**
	 * Unlike the other fields, the checks live here directly. Empty trimmed text returns silently;
	 * text equal to originalIntroduction shows the no-difference error. Otherwise an earlier task
	 * is cancelled and replaced.
	 */
	private void submit() {
		String introduction = introductionInput.getText().toString().trim();
		if (!TextUtils.isEmpty(introduction)) {
			if (introduction.equals(originalIntroduction)) {
				errorView.setText(R.string.introduction_no_difference);
			} else {
				if (updateTask != null) {
					updateTask.cancel(true);
				}
				updateTask = new IntroductionUpdateTask(introduction);
				updateTask.executeTask(new Void[0]);
			}
		}
	}

	private class IntroductionUpdateTask extends BaseAsyncTask {
		private String introduction;

		public IntroductionUpdateTask(String introduction) {
			this.introduction = introduction;
		}

		protected MessageResponse request(Void... params) {
			String session = UserSession.getInstance().getUserInfo().getToken();
			ApiClient apiClient = new ApiClient();
			return apiClient.setUserInfoField(session, "intro", introduction);
		}

		/**
		 * Forwards to the base onPostExecute, then closes the dialog. On success the session copy
		 * is updated and saved before notifyLogout and finish. LoginExpiredHandler gets the result
		 * on every path, including null.
		 */
		protected void handleResult(MessageResponse result) {
			super.onPostExecute(result);
			dismissProgress();
			if (result != null && result.code == 0) {
				UserSession.getInstance().getUserInfo().setIntroduction(introduction);
				UserSession.getInstance().saveIntroduction(ActivityEditIntroduction.this);
				UserSession.getInstance().notifyLogout();
				Toast.makeText(ActivityEditIntroduction.this,
						R.string.update_success, Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(ActivityEditIntroduction.this,
						R.string.update_failed, Toast.LENGTH_LONG).show();
			}
			LoginExpiredHandler.handleErrorResult(ActivityEditIntroduction.this,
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

	/**
	 * The indeterminate dialog is built on first use and only shown again afterwards.
	 */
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
	public void onClick(View v) {
		// Only the save button is routed here; other ids fall through and do nothing.
		switch (v.getId()) {
		case R.id.save:
			submit();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_edit_introduction);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		errorView = (TextView) findViewById(R.id.error);
		countView = (TextView) findViewById(R.id.number_count);
		introductionInput = (EditText) findViewById(R.id.introduction);
		// The watcher is added before setText, so loading the original text already fires
		// afterTextChanged and fills the counter.
		introductionInput.addTextChangedListener(textWatcher);
		originalIntroduction = UserSession.getInstance().getUserInfo().getIntroduction();
		introductionInput.setText(originalIntroduction);
		int length = originalIntroduction.length();
		// Cursor sits at the end of the text, capped at 120: 150 characters put it at 120, 30 at
		// 30.
		int index = length >= maxLength ? maxLength : length;
		introductionInput.setSelection(index);
		findViewById(R.id.save).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed and any running task cancelled so nothing is left attached to a
		// destroyed activity.
		dismissProgress();
		if (updateTask != null) {
			updateTask.cancel(true);
			updateTask = null;
		}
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
