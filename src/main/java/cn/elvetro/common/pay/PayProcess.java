/*
 * Base for one payment attempt on one channel. execute() stores the PaymentInfo and starts
 * PrepareTask, which shows an optional spinner and asks the server for an order in the background.
 * On a reply with no pay id it delivers status 2; otherwise it stores the pay id and calls the
 * subclass's onOrderResult. Subclasses finish through deliver, which reports the message to the
 * server and hands the result to the listener. reset() cancels the task and drops every reference,
 * and execute() then throws.
 */
package cn.elvetro.common.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.PackageNameHolder;
import cn.elvetro.manga.logic.RechargeResponse;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.wbk.ui.R;

public abstract class PayProcess {

	protected PayResultListener listener;
	protected PaymentInfo orderInfo;
	protected Activity activity;
	protected boolean showProgress;
	private ProgressDialog progressDialog;
	private PrepareTask prepareTask;
	private boolean started = false;

	public PayProcess(Activity activity) {
		this(activity, true);
	}

	public PayProcess(Activity activity, boolean showProgress) {
		this.activity = activity;
		this.showProgress = showProgress;
	}

	/**
	 * Reports only for a logged-in user, a non-empty message and a set order. The values are
	 * copied out first, so the thread never reads orderInfo.
	 */
	private void reportLog(final String info) {
		UserSession user = UserSession.getInstance();
		if (!user.isLoggedIn() || TextUtils.isEmpty(info) || orderInfo == null) {
			return;
		}
		// productName holds the pay id that onPostResult stored from the server reply.
		final String productName = orderInfo.productName;
		final String userId = UserSession.getInstance().getUserInfo().getToken();
		final int channel = orderInfo.channel;
		new Thread(new Runnable() {
			@Override
			public void run() {
				new ApiClient().reportPayResult(userId, channel, productName,
						info);
			}
		}).start();
	}

	/**
	 * One dialog is created on first use and reused; later calls only change its message, and the
	 * user cannot cancel it.
	 */
	private void showDialog(int resId) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
		}
		progressDialog.setMessage(activity.getResources().getString(resId));
		progressDialog.show();
	}

	private void dismissDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	class PrepareTask extends BaseAsyncTask<Void, Void, RechargeResponse> {
		protected RechargeResponse requestOrder(Void... params) {
			RechargeResponse response = null;
			UserSession user = UserSession.getInstance();
			// When logged out no request is made, and the null response leads to status 2.
			if (user.isLoggedIn()) {
				long start = System.currentTimeMillis();
				final String userId = UserSession.getInstance().getUserInfo().getToken();
				final int price = orderInfo.price;
				response = new ApiClient().payRecharge(userId,
						price, orderInfo.channel,
						orderInfo.extra, orderInfo.extraInfo,
						orderInfo.productDesc, PackageNameHolder.getPackageName());
				// Pads the request to at least one second: a reply after 300 ms is followed by a
				// 700 ms sleep.
				long elapsed = Math.abs(System.currentTimeMillis() - start);
				if (elapsed < 1000) {
					try {
						Thread.sleep(1000 - elapsed);
					} catch (InterruptedException e) {
					}
				}
			}
			return response;
		}
		protected void onPostResult(RechargeResponse response) {
			if (showProgress) {
				dismissDialog();
			}
			// No response or an empty pay id ends the attempt with status 2 and an empty message,
			// which is not reported.
			if (response == null || TextUtils.isEmpty(response.payId)) {
				PaymentResult event = new PaymentResult();
				event.status = 2;
				event.info = orderInfo;
				deliver(event, "");
			} else {
				orderInfo.productName = response.payId;
				onOrderResult(response);
			}
			// Runs for every outcome, including a null response.
			LoginExpiredHandler.handleErrorResult(activity, response);
		}
		@Override
		protected void onPreExecute() {
			if (showProgress) {
				showDialog(getTitleRes(orderInfo.channel));
			}
		}
		@Override
		protected void onPostExecute(RechargeResponse result) {
			onPostResult(result);
		}
		@Override
		protected RechargeResponse doInBackground(Void... params) {
			return requestOrder(params);
		}
	}

	/**
	 * Channels 1, 2, 5 and 6 get their own spinner text, and any other number gets the general
	 * one.
	 */
	public int getTitleRes(int channel) {
		int resId = 0;
		switch (channel) {
		case 1:
			resId = R.string.connectingAlipay;
			break;
		case 2:
			resId = R.string.connectingWeixin;
			break;
		case 5:
			resId = R.string.connectingQQ;
			break;
		case 6:
			resId = R.string.phone_charge_ordering;
			break;
		default:
			resId = R.string.connectingPayWay;
			break;
		}
		return resId;
	}

	public void reset() {
		if (prepareTask != null) {
			prepareTask.cancel(true);
			prepareTask = null;
		}
		activity = null;
		listener = null;
		orderInfo = null;
		progressDialog = null;
	}

	public void setListener(PayResultListener listener) {
		this.listener = listener;
	}
	public void execute(PaymentInfo info) {
		// started is never cleared, so a second call throws even after reset().
		if (started) {
			throw new IllegalStateException(
					"Cannot run:  the way has already been run (can be run only once)");
		}
		started = true;
		orderInfo = info;
		prepareTask = new PrepareTask();
		prepareTask.executeTask(new Void[0]);
	}

	protected abstract void onOrderResult(RechargeResponse response);

	/**
	 * The report runs on its own thread, so the listener is called without waiting for it.
	 */
	protected void deliver(PaymentResult event, String info) {
		reportLog(info);
		if (listener != null) {
			listener.onResult(event);
		}
	}

	/**
	 * Runs before execute(), as release() runs after; a channel that needs setting up overrides it.
	 */
	public void init() {
	}

	public void release() {

	}

	public interface PayResultListener {
		void onResult(PaymentResult event);
	}
}
