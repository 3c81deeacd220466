/*
 * Pays for an order through the phone bill in two server steps: requesting a code, which creates
 * the order and returns a payId, and then submitting that code. The get-code button saves the
 * phone number, and SendCodeTask stores the returned payId and starts a 60-second countdown that
 * keeps the button disabled. submitCode, called from outside, runs ChargePayTask, which confirms
 * the charge and on code 0 waits one second and then queries the final result. Both tasks share
 * one progress dialog, and the outcome goes to the host through PayResultListener. payId is kept
 * in the saved state so it survives re-creation.
 */
package cn.elvetro.manga.md.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.model.PayResult;
import cn.elvetro.manga.ui.BukaBaseSupportFragment;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.wbk.ui.R;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * 手机充值支付fragment
 */
public class FragmentPhoneChargePay extends BukaBaseSupportFragment {
	public static final String TAG = FragmentPhoneChargePay.class.getSimpleName();
	/**
	 * Stays null when the host does not implement PayResultListener; the charge outcome is then
	 * not reported anywhere.
	 */
	private PayResultListener payListener;
	/**
	 * Created lazily by showProgress and reused by both tasks; onDestroy dismisses it and drops
	 * the reference.
	 */
	private ProgressDialog progressDialog;
	private int price;
	private String act;
	private String args;
	private String body;
	/**
	 * Set by a successful code request or restored from saved state; ChargePayTask sends it with
	 * the code.
	 */
	private String payId;
	@BindView(R.id.get_verification_code)
	Button getVerCodeBt;

	@BindView(R.id.verification_code)
	EditText verificationCodeEt;

	@BindView(R.id.mobile_number)
	EditText phoneNumberEt;

	private CodeCountDownTimer countDownTimer;

	public interface PayResultListener {
		/**
		 * payResult is the server code, or -1 when no response arrived; failReason carries the
		 * message to display, which is the success text when the code is 0.
		 */
		void onPayResult(int payResult, String failReason);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context != null && context instanceof PayResultListener) {
			payListener = (PayResultListener) context;
		}
	}

	/**
	 * 提交验证码
	 */
	public boolean submitCode() {
		// Returns false without a request when the box is empty; true only means the task was
		// started, not that the payment succeeded.
		String verificationCode = verificationCodeEt.getText().toString().trim();
		if (TextUtils.isEmpty(verificationCode)) {
			showToastRes(R.string.please_input_verification_code);
			return false;
		} else {
			ChargePayTask payTask = new ChargePayTask();
			payTask.executeTask(verificationCode);
			return true;
		}
	}

	public class ChargePayTask extends BaseAsyncTask<String, Void, BaseResponse> {

		@Override
		protected BaseResponse doInBackground(String... params) {
			// The session token is sent as the uid for both requests in this task.
			String uid = UserSession.getInstance().getUserInfo().getToken();
			BaseResponse response = new ApiClient().confirmPhoneCharge(uid, payId, params[0]);
			// Only a confirm response with code 0 leads to the second request; any other response,
			// including null, is returned unchanged.
			if (response != null && response.code == 0) {
				try {
					Thread.sleep(1000);//充值成功，延迟发起查看结果请求
				} catch (InterruptedException e) {
					ThrowableExtension.printStackTrace(e);
				}
				// The result query replaces the confirm response, so onPostExecute judges success
				// by the query's code.
				response = new ApiClient().payRechargeResult(uid, payId);
			}
			return response;
		}

		@Override
		protected void onPostExecute(BaseResponse result) {
			super.onPostExecute(result);
			dismissProgress();
			// The progress dialog is dismissed first, but reporting is skipped when the fragment
			// is detached by the time the task ends.
			if (getActivity() != null) {
				// Example: a null result gives code -1 and the failure string formatted with -1; a
				// code 2 result with a non-empty message passes that message on.
				int code = result != null ? result.code : -1;
				String msg;
				if (result != null && result.code == 0) {
					msg = getString(R.string.paySuccess);
				} else if (result != null && !TextUtils.isEmpty(result.message)) {
					msg = result.message;
				} else {
					msg = getString(R.string.payFailed, code);
				}
				if (payListener != null) {
					payListener.onPayResult(code, msg);
				}
				LoginExpiredHandler.handleErrorResult(getContext(), result);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(R.string.phone_charge_paying);
		}
	}

	@OnClick(R.id.get_verification_code)
	void onClickGetVerificationCode(View view) {

		String phoneNumber = phoneNumberEt.getText().toString().trim();
		if (TextUtils.isEmpty(phoneNumber)) {
			showToastRes(R.string.please_input_phone_number);
		} else {
			// The number is saved before the request, so onViewCreated pre-fills it next time even
			// if sending fails.
			SettingsPrefs.getInstance().setPhoneNumber(getContext(), phoneNumber);
			getVerCodeBt.setEnabled(false);
			getVerCodeBt.setText(R.string.sending);
			SendCodeTask sendCodeTask = new SendCodeTask();
			sendCodeTask.executeTask(phoneNumber);
		}
	}

	private class SendCodeTask extends BaseAsyncTask<String, Void, PayResult> {

		@Override
		protected PayResult doInBackground(String... phoneNumbers) {
			String uid = UserSession.getInstance().getUserInfo().getToken();
			PayResult result = new ApiClient().createPhoneChargeOrder(uid, price, act, args,  body, phoneNumbers[0]);
			return result;
		}

		@Override
		protected void onPostExecute(PayResult result) {
			super.onPostExecute(result);
			dismissProgress();
			if (getActivity() != null) {
				if (result != null && result.code == 0) {
					payId = result.payId;
					// 60 000 ms with one-second ticks, so the button shows about 59, 58 and so on,
					// and onFinish enables it again.
					countDownTimer = new CodeCountDownTimer(60 * 1000);
					countDownTimer.start();
				} else {
					// Falls back to the generic retry text when there is no response or no
					// message, then restores the button so the user can ask again.
					showToast(result != null && !TextUtils.isEmpty(result.message) ?
							result.message : getString(R.string.sending_verification_code_failed_and_retry));
					getVerCodeBt.setText(R.string.get_verification_code);
					getVerCodeBt.setEnabled(true);
				}
				LoginExpiredHandler.handleErrorResult(getContext(), result);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(R.string.sending_verification_code);
		}
	}

	/**
	 * The values travel in the arguments bundle, so onCreate can read them back when the fragment
	 * is re-created.
	 */
	public static FragmentPhoneChargePay newInstance(int price, String act, String args, String body) {

		Bundle args1 = new Bundle();
		args1.putInt("price", price);
		args1.putString("act", act);
		args1.putString("args", args);
		args1.putString("body", body);
		FragmentPhoneChargePay fragment = new FragmentPhoneChargePay();
		fragment.setArguments(args1);
		return fragment;
	}

	private void showToastRes(int res) {
		showToast(getString(res));
	}

	private void showToast(String msg) {
		Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	private void showProgress(int resId) {
		// The first call creates and shows an indeterminate dialog; later calls reuse it and only
		// change the message.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(getContext(), null, getString(resId), true);
		} else {
			progressDialog.setMessage(getString(resId));
			progressDialog.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			String oldId = savedInstanceState.getString("pay_id");
			// A saved payId is restored only when it is non-empty; otherwise the field keeps its
			// current value.
			if (!TextUtils.isEmpty(oldId)) {
				payId = oldId;
			}
		}

		Bundle args = getArguments();
		if (args != null) {
			price = args.getInt("price");
			act = args.getString("act");
			this.args = args.getString("args");
			body = args.getString("body");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_pay_way_phone_charge, container, false);
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops further ticks, which would otherwise keep changing the button after the fragment
		// is destroyed.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		dismissProgress();
		progressDialog = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("pay_id", payId);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The BindView fields are null until this call, so the views cannot be used before
		// onViewCreated.
		ButterKnife.bind(this, view);
		String phoneNumber = SettingsPrefs.getInstance().getPhoneNumber(getContext());
		if (!TextUtils.isEmpty(phoneNumber)) {
			phoneNumberEt.setText(phoneNumber);
			phoneNumberEt.setSelection(phoneNumber.length());
		}
	}

	private class CodeCountDownTimer extends CountDownTimer {

		public CodeCountDownTimer(long millisInFuture) {
			super(millisInFuture, 1000);
		}

		@Override
		public void onFinish() {
			getVerCodeBt.setText(R.string.get_verification_code);
			getVerCodeBt.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			getVerCodeBt.setText(String.valueOf(millisUntilFinished / 1000));
			// Each tick disables the button again, so it stays disabled for the whole countdown.
			getVerCodeBt.setEnabled(false);
		}
	}
}
