/*
 * Runs one payment through the payment SDK once onOrderResult receives an order response. The
 * response becomes request parameters, and startPay registers a local broadcast receiver and then
 * sends the request. The receiver turns the response broadcast into a PaymentResult plus a JSON
 * copy of the SDK response, and passes both to deliver. reset unregisters the receiver and clears
 * the fields, so this instance cannot start another payment afterwards.
 */
package cn.elvetro.common.pay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import cn.elvetro.manga.logic.RechargeResponse;
import cn.elvetro.manga.util.WeChatApi;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatPay extends PayProcess{
	public static final String TAG = WeChatPay.class.getSimpleName();

	private WxPayParams payOrder;
	private PayReceiver  receiver = new PayReceiver();
	private IntentFilter filter = new IntentFilter("action_weixin_pay_response");
	private LocalBroadcastManager broadcastManager;
	
	public WeChatPay(Activity activity) {
		super(activity);
		broadcastManager = LocalBroadcastManager.getInstance(activity);
	}

	private void startPay(PaymentInfo info,WxPayParams payParams) {
		// The receiver is registered before the request is sent, so it is already listening when
		// the response broadcast arrives.
		broadcastManager.registerReceiver(receiver, filter);
		
		WeChatApi api = new WeChatApi(activity);
		PayReq req = new PayReq();
		req.appId = payParams.appId;
		req.partnerId = payParams.partnerId;
		req.prepayId = payParams.prepayId;
		req.packageValue = payParams.packageValue;
		req.nonceStr = payParams.nonceStr;
		req.timeStamp = payParams.timeStamp;
		req.sign = payParams.sign;
		api.sendRequest(req);
	}

	@Override
	public void reset() {
		super.reset();
		// Both fields are already null on a second reset, and this check skips the unregister
		// then.
		if (broadcastManager!=null && receiver!=null) {
			broadcastManager.unregisterReceiver(receiver);
		}
		payOrder = null;
		filter = null;
		receiver = null;
		broadcastManager = null;
	}

	@Override
	protected void onOrderResult(RechargeResponse orderResponse) {
		payOrder = new WxPayParams(orderResponse.info);
		startPay(orderInfo,payOrder);
	}

	@Override
	public void release() {
		super.release();
	}
	
	class PayReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context , Intent intent ) {
			// Unregistering comes first, so one broadcast ends listening whether or not its
			// prepayId matches this order.
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			
			PayResp payResp = new PayResp();
			payResp.fromBundle(intent.getExtras());
			// Only a response whose prepayId matches the current order is delivered; other
			// responses are dropped silently.
			if (payOrder!=null && payOrder.prepayId.equals(payResp.prepayId)) {
				JSONObject result = new JSONObject();
				try {
					result.put("errCode", payResp.errCode);
					result.put("errStr", payResp.errStr);
					result.put("openId", payResp.openId);
					result.put("transaction", payResp.transaction);
					result.put("prepayId", payResp.prepayId);
					result.put("returnKey", payResp.returnKey);
					result.put("extData", payResp.extData);
				} catch (JSONException e) {
				}
				// A JSONException above leaves result holding the fields put so far, and delivery
				// still goes ahead.
				PaymentResult paymentResult = new PaymentResult();
				// ERR_OK maps to status 1, user cancel maps to 3, and every other code maps to 0.
				switch (payResp.errCode) {
				case BaseResp.ErrCode.ERR_OK:
					paymentResult.status = 1;
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL: 
					paymentResult.status = 3;
					break;
				default:
					paymentResult.status = 0;
					break;
				}
				paymentResult.info = orderInfo;
				WeChatPay.this.deliver(paymentResult,result.toString());
			}
		}
	}
}
