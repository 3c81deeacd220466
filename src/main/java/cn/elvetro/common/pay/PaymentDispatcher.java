/*
 * Picks the PayProcess for a payment's channel and drives it. pay builds the handler, calls init,
 * sets the listener, then calls execute with the payment info. release resets the last handler and
 * drops the activity.
 */
package cn.elvetro.common.pay;

import android.app.Activity;

public class PaymentDispatcher {
	private Activity activity;
	private boolean showProgress;
	
	private PayProcess handler;
	
	public PaymentDispatcher(Activity activity,boolean showProgress){
		this.activity = activity;
		this.showProgress = showProgress;
	}
	
	/**
	 * Channels 0, 1, 2, 5, 7 and 8 are mapped. Any other yields null, so pay does nothing and the
	 * listener is never called.
	 */
	private PayProcess createHandler(int channel){
		PayProcess target = null;
		switch(channel){
		case 0:
			target = new BukaPayment(activity,showProgress);
			break;
		case 1:
			target = new AlipayTask(activity);
			break;
		case 2:
			target = new WeChatPay(activity);
			break;
		case 5:
			target = new QqPayment(activity);
			break;
		case 8:
			target = new GashPayment(activity);
			break;
		case 7:
			target = new MmPayment(activity);
			break;
		}
		
		return target;
	}
	
	public void prepare(){
		
	}
	
	public void pay(PaymentInfo paymentInfo,PayProcess.PayResultListener listener){
		handler = createHandler(paymentInfo.channel);
		
		if(handler != null){
			handler.init();
			handler.setListener(listener);
			
			handler.execute(paymentInfo);
		}
	}
	
	public void release(){
		if(handler != null){
			handler.reset();
		}
		
		activity = null;
	}
}
