/*
 * Base for a payment entry point. It keeps the activity and a listener for PayEvent results,
 * subclasses start a payment from a PayRequest, and release() drops both references.
 */
package cn.elvetro.common.pay;

import android.app.Activity;

public abstract class PayChannel {
	protected PayListener listener;
	protected Activity activity;
	public PayChannel(Activity activity) {
		this.activity = activity;
	}
	public void onStart() {
	}
	public void setListener(PayListener listener) {
		this.listener = listener;
	}
	public abstract void startPay(PayRequest request);
	public void release() {
		activity = null;
		listener = null;
	}
	public static interface PayListener {
		public void onPayEvent(PayEvent event);
	}
}
