/*
 * Pays through the wallet open API. onOrderResult parses QqPayParams, registers a local receiver,
 * stamps the request with the elapsed-realtime clock and sends a signed PayApi. The response
 * arrives as an action_qq_pay_response broadcast. The receiver unregisters itself and keeps a
 * response only if its serial number matches requestTime, then maps retCode to a status and
 * delivers it with the bundle rendered as JSON-like text.
 */
package cn.elvetro.common.pay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import cn.elvetro.manga.logic.RechargeResponse;
import cn.elvetro.manga.util.AppConfig;

import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class QqPayment extends PayProcess {
	private IntentFilter responseFilter;
	private PayResponseReceiver responseReceiver;
	private LocalBroadcastManager broadcastManager;
	private IOpenApi openApi;
	private long requestTime;

	public QqPayment(Activity activity) {
		super(activity);
		
		responseReceiver = new PayResponseReceiver();
		responseFilter = new IntentFilter("action_qq_pay_response");
		broadcastManager = LocalBroadcastManager.getInstance(activity);
		
		openApi = OpenApiFactory.getInstance(activity, AppConfig.getClientId());
	}
	
	private class PayResponseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("qqpay", "onReceive");
			
			// Unregistered on the first broadcast, whether it matches or not, so each order
			// handles at most one response.
			LocalBroadcastManager.getInstance(context).unregisterReceiver(
				this);
			Bundle bundle = intent.getExtras();
			PayResponse response = new PayResponse();
			response.fromBundle(bundle);
			// Responses flagged isPayByWeChat, or carrying another serial number, are ignored and
			// nothing is delivered.
			if(!response.isPayByWeChat() && response.serialNumber.equals(Long.toString(requestTime))){
				Log.d("qqpay", "onReceive pay success");
				PaymentResult pr = new PaymentResult();
				// retCode 0 is success (1), -1 is cancel (3), and anything else is failure (0).
				switch(response.retCode){
				case 0:
					pr.status = 1;	// 成功
					break;
				case -1:
					pr.status = 3;	// 取消
					break;
				default:
					pr.status = 0;	// 失败
					break;
				}
				pr.info = orderInfo;
				String result = bundleToJson(bundle);
				deliver(pr,result);
			}
		}
	}
	
	/**
	 * Builds {"key":"value",...} from every bundle entry using toString, e.g. {"retCode":"0"}; a
	 * null value leaves an empty string.
	 */
	private String bundleToJson(Bundle bundle){
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		int index = 0;
		for(String key:bundle.keySet()){
			if(index != 0){
				sb.append(",");
			}
			sb.append("\"");
			sb.append(key);
			sb.append("\":\"");
			try{
				sb.append(bundle.get(key).toString());
			}catch(NullPointerException e){}
			sb.append("\"");
			
			index ++;
		}
		sb.append("}");
		
		return sb.toString();
	}

	private void sendPay(QqPayParams info){
		PayApi api = new PayApi();
		api.appId = info.appId;
		api.serialNumber = Long.toString(requestTime);
		api.callbackScheme = "qwalletYOUR_QQ_APP_ID_pay";
		api.tokenId = info.tokenId;
		api.pubAcc = info.pubAcc;
		api.pubAccHint = info.pubAccHint;
		api.nonce = info.nonce;
		api.timeStamp = info.timeStamp;
		api.bargainorId = info.bargainorId;
		
		// The server's sig and sigType are overwritten by sign, and stay as received if sign
		// throws.
		api.sig = info.sig;
		api.sigType = info.sigType;
		
		try {
			sign(api);
		} catch (Exception e) {
		}
		// The request goes out only if checkParams accepts it; otherwise nothing is delivered and
		// the receiver stays registered until reset.
		if(api.checkParams()){
			openApi.execApi(api);
		}
	}
	
	@Override
	public void reset() {
		super.reset();
		
        if(responseReceiver != null){
        	broadcastManager.unregisterReceiver(responseReceiver);
        }
	}

	@Override
	protected void onOrderResult(RechargeResponse result) {
		QqPayParams info = QqPayParams.parse(result.info);
		if(info != null){
			broadcastManager.registerReceiver(responseReceiver, responseFilter);
			// Must be set before sendPay, which copies it into the serial number the receiver
			// checks.
			requestTime = SystemClock.elapsedRealtime();
			sendPay(info);
		}
	}

	/**
	 * 签名示例
	 * @param in
	 * @throws UnsupportedEncodingException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	public void sign(PayApi in) throws UnsupportedEncodingException, InvalidKeyException,
			NoSuchAlgorithmException {
		// Joins appId, bargainorId, nonce, an empty pubAcc and tokenId as key=value pairs with &,
		// in that order. The result is hashed with HMAC-SHA1 under the fixed key and
		// Base64-encoded without line breaks.
		StringBuilder sb = new StringBuilder();
		sb.append("appId=").append(in.appId);
		sb.append("&bargainorId=").append(in.bargainorId);
		sb.append("&nonce=").append(in.nonce);
		sb.append("&pubAcc=").append("");
		sb.append("&tokenId=").append(in.tokenId);
		
		byte[] key = "YOUR_QQ_APP_KEY&".getBytes("UTF-8");
		SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA1");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(signingKey);
		byte[] rawHmac = mac.doFinal(sb.toString().getBytes("UTF-8"));
		
		String sign = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
		in.sig = sign;
		in.sigType = "HMAC-SHA1";
	}
}
