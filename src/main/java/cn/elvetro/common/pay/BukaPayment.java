/*
 * Pays an order from the account balance once the base PayProcess reports its order result.
 * onOrderResult starts a task that sends user id, token and order reference through
 * ApiClient.payByBuka, then maps the reply code to a PaymentResult for deliver. With showProgress
 * set, a dialog stays up for the length of the request. reset cancels any running task and clears
 * the activity.
 */
package cn.elvetro.common.pay;

import android.app.Activity;
import android.app.ProgressDialog;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.logic.RechargeResponse;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.wbk.ui.R;

public class BukaPayment extends PayProcess {
	private ProgressDialog progressDialog2;
	
	/**
	 * At most one request runs per instance, because startPayTask cancels the previous task before
	 * replacing it.
	 */
	private BukaPaymentTask payTask;
	private boolean showProgress2;

	public BukaPayment(Activity activity,boolean showProgress) {
		super(activity,showProgress);
		showProgress2 = showProgress;
	}
	
	private void startPayTask(){
		if(payTask != null) {
			payTask.cancel(true);
		}
		// The order's productName is the value sent to the server as orderId.
		payTask = new BukaPaymentTask(orderInfo.productName);
		payTask.executeTask();
	}
	
	private void showProgressDialog(){
		// The dialog is built once, with an indeterminate spinner and the paying text, and is
		// shown again on later payments.
		if(progressDialog2 == null){
			progressDialog2 = ProgressDialog.show(activity, null, activity.getString(R.string.bukaPaying),true);
		}else{
			progressDialog2.show();
		}
	}
	
	private void hideProgressDialog(){
		if(progressDialog2 != null){
			progressDialog2.dismiss();
		}
	}

	@Override
	public void reset() {
		super.reset();
		
		if(payTask != null){
			payTask.cancel(true);
			payTask = null;
		}
		
		activity = null;
	}

	private class BukaPaymentTask extends BaseAsyncTask<Void, Void, BaseResponse> {
		private int userId;
		private String token;
		private String orderId;

		public BukaPaymentTask(String orderId) {
			// Session credentials are read when the task is built, before it executes, so the
			// request uses the user who was logged in when payment started.
			userId = UserSession.getInstance().getUserInfo().getUserId();
			token = UserSession.getInstance().getUserInfo().getToken();
			this.orderId = orderId;
		}

		protected BaseResponse requestPay(Void... params) {
			ApiClient api = new ApiClient();
			return api.payByBuka(userId, token, orderId);
		}

		protected void onPayResult(BaseResponse result) {
			super.onPostExecute(result);

			if(showProgress2){
				hideProgressDialog();
			}
			
			int status = 0;
			String message = "";
			String errCode = "";
			// A null response switches on 1 and matches no case, giving status 0 and an empty
			// message. Code 0 gives 1, 402 and 403 give 0 with an error text, 228 gives 6, and any
			// other code gives 0 with no text.
			switch (result != null?result.code:1) {
			case 0:
				status = 1;	// 成功
				break;
			case 402:
				status = 0;
				message = activity.getString(R.string.pay_error_insufficient_balance);
				break;
			case 403:
				status = 0;
				message = activity.getString(R.string.pay_error_order_error);				
				break;
			case 228:
				status = 6;	// 点券已使用
				message = activity.getString(R.string.pay_coupon_used);
				break;
			}
			
			// errCode carries the raw server code, e.g. "402", and stays empty when there was no
			// response.
			if(result != null) {
				errCode = Integer.toString(result.code);
			}
			
			PaymentResult pr = new PaymentResult();
			pr.status = status;
			pr.message = message;
			pr.info = orderInfo;
			
			deliver(pr,errCode);
		}

		@Override
		protected BaseResponse doInBackground(Void... params) {
			return requestPay(params);
		}

		@Override
		protected void onPostExecute(BaseResponse result) {
			onPayResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(showProgress2){
				showProgressDialog();
			}
		}
	}

	@Override
	protected void onOrderResult(RechargeResponse info) {
		startPayTask();
	}
}
