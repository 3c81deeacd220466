/*
 * Lets the signed-in user change the area value on their profile. onCreate wires the toolbar back
 * button, the save button and a text watcher, then fillArea loads the current value from
 * UserSession. Pressing save runs submit, which calls validate and, if the text is new, starts an
 * AreaUpdateTask that sends the "area" field with the session token in the background. On a zero
 * result code the value is written back into UserSession and saved, and the screen closes. Any
 * other outcome shows a failure toast and leaves the screen open.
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

public class ActivityEditFrom extends BukaTranslucentActivity {
	private EditText areaInput;
	private AreaUpdateTask updateTask;
	private String originalArea;
	private TextView errorView;
	private ProgressDialog progressDialog;

	private void showError(int error) {
		errorView.setText(error);
	}

	private void showError(String error) {
		errorView.setText(error);
	}

	/**
	 * Keeps the loaded value in originalArea so validate can reject an unchanged submission. The
	 * cursor goes to the end of the text but never past position 10: a 15-character area puts it
	 * at 10, a 4-character one at 4.
	 */
	private void fillArea() {
		originalArea = UserSession.getInstance().getUserInfo().getArea();
		areaInput.setText(originalArea);
		int length = originalArea.length();
		int index = length >= 10 ? 10 : length;
		areaInput.setSelection(index);
	}

	/**
	 * Each edit clears the error line, so a message left by validate disappears as soon as the
	 * user types again.
	 */
	private class AreaTextWatcher implements TextWatcher {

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
			String nickName = areaInput.getText().toString().trim();
			// Any earlier task is cancelled before the new one replaces it in updateTask, so
			// repeated taps keep only the latest request referenced.
			if (updateTask != null) {
				updateTask.cancel(true);
			}
			updateTask = new AreaUpdateTask("area", nickName);
			updateTask.executeTask(new Void[0]);
		}
	}

	/**
	 * Returns true only for trimmed, non-empty text that differs from originalArea. Empty text
	 * fails with no message; unchanged text shows the no-difference error.
	 */
	private boolean validate() {
		String nickName = areaInput.getText().toString().trim();
		if (!TextUtils.isEmpty(nickName)) {
			if (nickName.equals(originalArea)) {
				showError(R.string.intpu_from_no_difference);
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	private class AreaUpdateTask extends BaseAsyncTask {
		private String type;
		private String value;

		public AreaUpdateTask(String type, String value) {
			this.type = type;
			this.value = value;
		}

		protected MessageResponse request(Void... params) {
			String session = UserSession.getInstance().getUserInfo().getToken();
			ApiClient apiClient = new ApiClient();
			return apiClient.setUserInfoField(session, type, value);
		}

		/**
		 * Forwards to the base onPostExecute first, then closes the progress dialog before the
		 * toast. LoginExpiredHandler receives the result on every path, including a null one.
		 */
		protected void handleResult(MessageResponse result) {
			super.onPostExecute(result);
			dismissProgress();
			if (result != null && result.code == 0) {
				UserSession.getInstance().getUserInfo().setArea(value);
				UserSession.getInstance().saveArea(ActivityEditFrom.this);
				UserSession.getInstance().notifyLogout();
				Toast.makeText(ActivityEditFrom.this, R.string.update_success,
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(ActivityEditFrom.this, R.string.update_failed,
						Toast.LENGTH_LONG).show();
			}
			LoginExpiredHandler.handleErrorResult(ActivityEditFrom.this, result);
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
	 * The dialog is created once, indeterminate, and reused on later submissions.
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_edit_from);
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
		areaInput = (EditText) findViewById(R.id.from);
		areaInput.addTextChangedListener(new AreaTextWatcher());
		errorView = (TextView) findViewById(R.id.error);
		fillArea();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a running task and drops the reference, then dismisses the dialog so it does not
		// outlive the activity window.
		if (updateTask != null) {
			updateTask.cancel(true);
			updateTask = null;
		}
		dismissProgress();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume are reported to StatReporter for usage statistics.
		StatReporter.onActivityPaused(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatReporter.onActivityResumed(this);
	}

}
