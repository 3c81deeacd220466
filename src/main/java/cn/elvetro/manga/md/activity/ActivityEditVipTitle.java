/*
 * Edits the signed-in user's VIP title, limiting what can be typed as the user types. The text
 * watcher deletes every character outside letters, digits, underscore and the CJK range. It also
 * cuts the text to a display width of 8, counting half-width characters as 1 and full-width as 2.
 * The save button reaches onClick, then submit. submit skips empty or unchanged titles, otherwise
 * it starts a VipTitleUpdateTask that sends the title through setVipInfo with the session token. A
 * zero result code updates and saves UserSession and closes the screen; anything else shows a
 * failure toast.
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityEditVipTitle extends BukaTranslucentActivity implements
		OnClickListener {
	private VipTitleUpdateTask updateTask;
	private EditText titleInput;
	private String originalTitle;
	private TextView errorView;
	private VipTitleTextWatcher textWatcher = new VipTitleTextWatcher();
	private ProgressDialog progressDialog;

	private class VipTitleTextWatcher implements TextWatcher {

		/**
		 * Filters the whole field on each change. The setText below fires this watcher again, but
		 * on that pass the text already equals its filtered form, so the recursion stops after one
		 * level. The cursor is then moved to the end.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String text = titleInput.getText().toString();
			String filtered = filterInvalidChars(text);
			if (!text.equals(filtered)) {
				titleInput.setText(filtered);
			}
			titleInput.setSelection(titleInput.length());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// 取输字符串不可超过8字符,1中文=2英文字符
		private int limitPrefixLength(String text) {
			// Scans prefixes from longest to shortest and returns the length of the first whose
			// width is at most 8. Example: a title of five CJK characters has width 10, so
			// prefixes of length 5 and up fail and 4 (width 8) is returned. Empty text gives 0.
			int index = 0;
			if (!TextUtils.isEmpty(text)) {
				int length = text.length();
				for (int i = length; i > 0; i--) {
					if (displayWidth(text.substring(0, i)) <= 8) {
						index = i;
						break;
					}
				}
			}
			return index;
		}

		// Width of the text: half-width characters count 1, full-width characters count 2
		private int displayWidth(String text) {
			int len = 0;
			char[] charAry = text.toCharArray();
			for (char c : charAry) {
				// Characters outside both tested ranges add nothing. CJK ideographs fall in the
				// second range, so "abc" plus two of them measures 3 + 4 = 7.
				if ((c >= ' ' && c <= 8191) || (c >= '｡' && c <= 'ﾟ')) {
					len++;
				} else if ((c >= 8192 && c <= 65376) || (c >= 65440)) {
					len += 2;
				}
			}
			return len;
		}

		// 只允许输入数学、中文、下划线“_”
		public String filterInvalidChars(String s) {
			Pattern p = Pattern.compile("[^a-zA-Z0-9_\\u4e00-\\u9fa5]+");
			Matcher m = p.matcher(s);
			String rtn = m.replaceAll("");
			return rtn;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Each change shows the title-limit hint. When the text measures over 8 it is replaced
			// by its longest fitting prefix. That setText re-enters the watcher, but the shortened
			// text passes the check, so nothing more is cut.
			errorView.setText(R.string.vip_title_limit);
			String value = s.toString();
			if (displayWidth(value) > 8) {
				titleInput.setText(value.substring(0,
						limitPrefixLength(s.toString())));
			}
		}
	}

	private class VipTitleUpdateTask extends BaseAsyncTask {
		private String title;

		public VipTitleUpdateTask(String title) {
			this.title = title;
		}

		protected MessageResponse request(Void... params) {
			String session = UserSession.getInstance().getUserInfo().getToken();
			ApiClient apiClient = new ApiClient();
			return apiClient.setVipInfo(session, title);
		}

		protected void handleResult(MessageResponse result) {
			// Forwards to the base onPostExecute, then closes the dialog. LoginExpiredHandler gets
			// the result on both paths, including null.
			super.onPostExecute(result);
			dismissProgress();
			if (result != null && result.code == 0) {
				UserSession.getInstance().getUserInfo().setVipTitle(title);
				UserSession.getInstance().saveVipTitle(ActivityEditVipTitle.this);
				UserSession.getInstance().notifyLogout();
				Toast.makeText(ActivityEditVipTitle.this,
						R.string.update_success, Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(ActivityEditVipTitle.this,
						R.string.update_failed, Toast.LENGTH_LONG).show();
			}
			LoginExpiredHandler.handleErrorResult(ActivityEditVipTitle.this,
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
		// The indeterminate dialog is built on first use and reused afterwards.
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

	/**
	 * The trim rarely changes anything because the watcher already strips spaces. Text equal to
	 * originalTitle shows the no-difference error; an earlier task is cancelled before being
	 * replaced.
	 */
	private void submit() {
		String title = titleInput.getText().toString().trim();
		if (!TextUtils.isEmpty(title)) {
			if (title.equals(originalTitle)) {
				errorView.setText(R.string.input_vip_title_no_difference);
			} else {
				if (updateTask != null) {
					updateTask.cancel(true);
				}
				updateTask = new VipTitleUpdateTask(title);
				updateTask.executeTask(new Void[0]);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			submit();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_edit_vip_title);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		errorView = (TextView) findViewById(R.id.error);
		titleInput = (EditText) findViewById(R.id.vip_title);
		// The watcher is attached before the stored title is set, so the original title is
		// filtered and cut to width 8 when it is loaded.
		titleInput.addTextChangedListener(textWatcher);
		originalTitle = UserSession.getInstance().getUserInfo().getVipTitle();
		titleInput.setText(originalTitle);
		titleInput.setSelection(titleInput.getEditableText().length());
		findViewById(R.id.save).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any running task and dismisses the dialog on destroy.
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
