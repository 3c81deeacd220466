/*
 * Copies a PayRequest into PaymentInfo and runs it through a new PaymentDispatcher. It then
 * renumbers each PaymentResult status into a PayEvent status for the listener, or starts the same
 * request again on status 4.
 */
package cn.elvetro.common.pay;

import android.app.Activity;

public class PayController extends PayChannel implements PayProcess.PayResultListener {
	private PaymentDispatcher runner;
	private PayRequest order;
	private boolean showDialog;
	public PayController(Activity activity) {
		super(activity);
		showDialog = true;
	}
	public PayController(Activity activity, boolean showDialog) {
		super(activity);
		this.showDialog = showDialog;
	}
	@Override
	public void startPay(PayRequest request) {
		order = request;
		PaymentInfo info = new PaymentInfo();
		info.userId = request.userId;
		info.productDesc = request.productDesc;
		info.productId = request.productId;
		info.price = request.price;
		info.channel = request.channel;
		info.extra = request.extra;
		info.extraInfo = request.extraInfo;
		{
			// Each call builds its own dispatcher and replaces the reference to any earlier one,
			// including when a retry comes from onResult.
			runner = new PaymentDispatcher(activity, showDialog);
			runner.prepare();
			runner.pay(info, this);
		}
	}

	@Override
	public void onResult(PaymentResult event) {
		if (event == null) {
			return;
		}
		// status 4 asks for the order to be placed again
		if (event.status == 4) {
			startPay(order);
		} else {
			PayEvent evt = new PayEvent();
			evt.message = event.message;
			evt.request = order;
			// Renumbered for listeners: 1 stays 1, 2 becomes 8, 3 becomes 9, 6 becomes 10, and
			// anything else becomes 0. No listener means the event is dropped.
			switch (event.status) {
			case 1: {
				evt.status = 1;
				break;
			}
			case 2:
				evt.status = 8;
				break;
			case 3:
				evt.status = 9;
				break;
			case 6:
				evt.status = 10;
				break;
			default:
				evt.status = 0;
				break;
			}
			if (listener != null) {
				listener.onPayEvent(evt);
			}
		}
	}

	@Override
	public void release() {
		super.release();
		if (runner != null) {
			runner.release();
		}
		runner = null;
		order = null;
	}
}
