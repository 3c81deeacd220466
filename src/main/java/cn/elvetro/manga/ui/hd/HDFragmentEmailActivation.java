/*
 * Shows a notice about activating the email address passed in the arguments, with buttons to
 * resend, confirm or go back. onCreateView reads the email and message and builds the view only
 * when an email is present. Retry starts a SendEmailTask that calls the API in the background and
 * shows the outcome as a toast. Confirm hands the email to the hosting activity's
 * ActivationListener and then removes the fragment.
 */
package cn.elvetro.manga.ui.hd;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.ui.BukaBaseSupportFragment;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.BaseAsyncTask;

public class HDFragmentEmailActivation extends BukaBaseSupportFragment implements View.OnClickListener {
	public static final String TAG = HDFragmentEmailActivation.class.getName();
	private Button backButton;
	private ActivationListener listener;
	private SendEmailTask sendTask;
	/**
	 * Starts empty; a Bundle lacking the key turns it to null, which TextUtils.isEmpty treats the
	 * same way.
	 */
	private String email = "";
	private String message = "";

	private View rootView;

	private TextView tipsView;
	private Button retryButton;
	private Button okButton;

	private void bindViews() {
		// The layout's own tips text stays unless a message was supplied.
		if (!TextUtils.isEmpty(message)) {
			tipsView = (TextView) rootView.findViewById(R.id.tips);
			tipsView.setText(message);
		}

		retryButton = (Button) rootView.findViewById(R.id.retry);
		retryButton.setOnClickListener(this);
		okButton = (Button) rootView.findViewById(R.id.ok_activation);
		okButton.setOnClickListener(this);
		backButton = (Button) rootView.findViewById(R.id.back_btn);
		backButton.setOnClickListener(this);
	}

	/**
	 * Pops the top back-stack entry, or removes the fragment directly when nothing was popped.
	 */
	private void dismissSelf() {
		boolean popSuccess = getActivity().getSupportFragmentManager().popBackStackImmediate();
		if (!popSuccess) {
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		}
	}

	private void retrySend() {
		startSend();
	}

	private void startSend() {
		// An unfinished earlier send is cancelled before the new one starts, so sendTask always
		// refers to the latest request.
		if (sendTask != null && sendTask.getStatus() != AsyncTask.Status.FINISHED) {
			sendTask.cancel(true);
		}
		sendTask = new SendEmailTask();
		sendTask.executeTask(new Void[0]);
	}

	private void confirmActivation() {
		if (listener != null) {
			listener.onConfirm(email);
		}
		dismissSelf();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity != null && activity instanceof ActivationListener) {
			listener = (ActivationListener) activity;
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			dismissSelf();
			break;
		case R.id.retry:
			retrySend();
			break;
		case R.id.ok_activation:
			confirmActivation();
			break;
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		if (bundle != null) {
			email = bundle.getString("key_email");
			message = bundle.getString("key_msg");
		}
		// With no email there is nothing to send or confirm, so no view is returned and bindViews
		// never runs.
		if (TextUtils.isEmpty(email)) {
			return null;
		}

		rootView = inflater.inflate(R.layout.hd_fragment_email_activation, container, false);
		bindViews();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// A cancelled AsyncTask skips onPostExecute, so no toast appears after the fragment is
		// destroyed.
		if (sendTask != null && sendTask.getStatus() != AsyncTask.Status.FINISHED) {
			sendTask.cancel(true);
		}
	}

	public interface ActivationListener {
		void onConfirm(String email);
	}

	class SendEmailTask extends BaseAsyncTask {

		protected BaseResponse requestEmail(Void... params) {
			ApiClient client = new ApiClient();
			return client.getActivateUrl(email);
		}

		protected void showResult(BaseResponse result) {
			super.onPostExecute(result);
			String msg = "";
			// Code 0 means success; the server's message is preferred, with a local string as
			// fallback.
			if (result != null && result.code == 0) {
				msg = TextUtils.isEmpty(result.message) ? getString(R.string.send_email_success) : result.message;
			} else {
				// A null response reports -1, e.g. the failure text is send_email_failed formatted
				// with -1.
				int errCode = result == null ? -1 : result.code;
				msg = (result == null || TextUtils.isEmpty(result.message)) ? getString(R.string.send_email_failed, errCode)
						: result.message;
			}
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Object doInBackground(final Object[] params) {
			return requestEmail((Void[]) params);
		}

		@Override
		protected void onPostExecute(final Object result) {
			showResult((BaseResponse) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
