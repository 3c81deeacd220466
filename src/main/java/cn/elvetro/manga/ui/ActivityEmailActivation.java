/*
 * Screen that lets a user resend an account activation email for the address passed in the launch
 * extras, then confirm activation. onCreate reads the address and an optional headline, and
 * initViews wires the buttons. Retry runs ActivationTask in the background and shows its result as
 * a toast, while the confirm button closes the screen with RESULT_OK. The activationTask field is
 * shared by the retry path and onDestroy, which cancels any unfinished request.
 */
package cn.elvetro.manga.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.util.BaseAsyncTask;

public class ActivityEmailActivation extends BukaTranslucentActivity implements
		View.OnClickListener {

	private ActivationTask activationTask;
	private String email = "";
	private String message = "";

	private void onRetry() {
		sendActivationEmail();
	}
	
	/**
	 * A request still in flight is cancelled before a new one starts, so repeated retry taps leave
	 * at most one task running and only the newest result is toasted.
	 */
	private void sendActivationEmail(){
		if (activationTask != null
				&& activationTask.getStatus() != AsyncTask.Status.FINISHED) {
			activationTask.cancel(true);
		}

		activationTask = new ActivationTask();
		activationTask.executeTask(new Void[0]);
	}

	public void initViews() {
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// message starts as "" but becomes null when the bundle lacks key_msg; isEmpty covers both
		// cases and keeps the layout's own title.
		if (!TextUtils.isEmpty(message)) {
			((TextView) findViewById(R.id.title)).setText(message);
		}
		findViewById(R.id.retry).setOnClickListener(this);
		findViewById(R.id.ok_activation).setOnClickListener(this);
	}

	public void finishWithSuccess() {
		// RESULT_OK lets the calling screen tell a confirmed activation from a plain back press.
		setResult(RESULT_OK);
		finish();
	}
	
	class ActivationTask extends BaseAsyncTask{
	
		protected BaseResponse requestActivation(Void... arg0) {
			return new ApiClient().getActivateUrl(email);
		}

		protected void showResult(BaseResponse resp) {
			super.onPostExecute(resp);
			
			String text = null;
			// A null response or any nonzero code is a failure. The server message wins; otherwise
			// the failure string is formatted with the code, e.g. a null response shows it with
			// -1.
			if(resp == null || resp.code != 0){
				int code = (resp != null) ? resp.code : -1;
				if(resp != null && !TextUtils.isEmpty(resp.message)){
					text = resp.message;
				}else{
					text = getString(R.string.send_email_failed, code);
				}
			}else if(TextUtils.isEmpty(resp.message)){
				text = getString(R.string.send_email_success);
			}else{
				text = resp.message;
			}
			
			Toast.makeText(ActivityEmailActivation.this, text, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return requestActivation((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((BaseResponse) result);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok_activation:
			finishWithSuccess();
			break;
		case R.id.retry:
			onRetry();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_email_activation);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// getString gives null for a missing key, replacing the "" defaults.
			email = bundle.getString("key_email");
			message = bundle.getString("key_msg");
		}
		initViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (activationTask != null
				&& activationTask.getStatus() != AsyncTask.Status.FINISHED) {
			activationTask.cancel(true);
			activationTask = null;
		}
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
}
