/*
 * Runs a purchase through the Purchase SDK singleton. onOrderResult reads the app credentials, pay
 * code and order id from the order info, sets the app info, then either initializes the SDK or
 * orders straight away. PurchaseListener receives the init and billing callbacks and turns them
 * into a status passed to deliver.
 */
package cn.elvetro.common.pay;

import android.app.Activity;

import cn.elvetro.manga.logic.RechargeResponse;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class MmPayment extends PayProcess {
	/**
	 * Shared by all instances: only the first payment in the process calls init, whose success
	 * callback places the order; later payments order directly.
	 */
	private static int initCount = 0;
	
	private PurchaseListener listener2 = new PurchaseListener();
	
	private String payCode;
	private String orderId;

	public MmPayment(Activity activity) {
		super(activity);
	}

	private class PurchaseListener implements OnPurchaseListener {
		@Override
		public void onAfterApply() {
		}

		@Override
		public void onAfterDownload() {
		}

		@Override
		public void onBeforeApply() {
		}

		@Override
		public void onBeforeDownload() {
		}

		@Override
		public void onBillingFinish(String code, HashMap<String, Object> info) {
			// The three listed codes count as success (1), 1030008 as cancel (3), and anything
			// else as failure (0); the raw code is forwarded as the error string.
			switch (code) {
			case "1030000":// 成功
			case "1020000":// 成功
			case "1090003":// 成功
				notifyResult(1,code);
				break;
			case "1030008":// 取消
				notifyResult(3,code);
				break;
			default:// 失败
				notifyResult(0,code);
				break;
			}
		}

		@Override
		public void onInitFinish(String code) {
			if ("1010000".equals(code)) {
				// 成功
				placeOrder();
			} else {
				// 失败
				notifyResult(0,"");
			}
		}

		@Override
		public void onQueryFinish(String code, HashMap<String, Object> info) {
		}

		@Override
		public void onUnsubscribeFinish(String code) {
		}
	}
	
	private void notifyResult(int status,String result){
		PaymentResult pr = new PaymentResult();
		pr.status = status;
		pr.info = orderInfo;
		
		deliver(pr,result);
	}

	private void placeOrder() {
		// The bill id prefixes the order id, e.g. "BK123", and the quantity ordered is 1.
		String billId = "BK" + orderId;
		try {
			Purchase.getInstance().order(activity, payCode, orderId, 1, billId, false, listener2);
		} catch (Exception e) {
			e.printStackTrace();
			
			notifyResult(0,"");
		}
	}

	@Override
	protected void onOrderResult(RechargeResponse result) {
		PurchaseConfig config = PurchaseConfig.fromJson(result.info);
		
		payCode = config.payCode;
		orderId = config.orderId;
		
		Purchase instance = Purchase.getInstance();
		
		try {
			instance.setAppInfo(config.appId,config.appKey);
			if(initCount == 0){
				instance.init(activity,listener2);
				initCount ++;
			} else {
				placeOrder();
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			// Any SDK exception here is reported as a failure with an empty code.
			notifyResult(0,"");
		}
	}
}
