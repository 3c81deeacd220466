/*
 * Pays an order through the Alipay SDK once the server has returned signed order data.
 * onOrderResult checks the server's RSA signature and, if it holds, rebuilds the order string for
 * startPayTask. startPayTask runs the SDK's blocking pay call on a new thread. The reply is posted
 * through PayHandler to the thread that built the task. There handleResult parses it, verifies the
 * returned signature and maps the outcome to a status passed on through deliver. The inProgress
 * flag holds back new orders while a payment runs.
 */
package cn.elvetro.common.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.elvetro.manga.logic.RechargeResponse;
import cn.elvetro.manga.util.SignatureVerifier;

import com.alipay.sdk.app.PayTask;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayTask extends PayProcess {

	private boolean inProgress = false;
	/**
	 * The handler is built with the task, on the thread that constructs it, and reaches the task
	 * only through a weak reference.
	 */
	private PayHandler handler = new PayHandler(this);

	public AlipayTask(Activity activity) {
		super(activity);
	}

	private void dispatchResult(int status, String message) {
		PaymentResult event = new PaymentResult();
		event.status = status;
		event.info = orderInfo;
		deliver(event, message);
	}

	/**
	 * Returns false and does nothing while a payment is running. Otherwise it returns true at
	 * once, long before the payment ends.
	 */
	private boolean startPayTask(final String orderStr) {
		boolean success = true;
		if (inProgress) {
			success = false;
		} else {
			inProgress = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					PayTask payTask = new PayTask(activity);
					String result = payTask.pay(orderStr, showProgress);
					Message msg = handler.obtainMessage(1, result);
					handler.sendMessage(msg);
					// Cleared only after the reply is posted, so onOrderResult ignores orders
					// until the SDK call has returned.
					inProgress = false;
				}
			}).start();
		}

		return success;
	}

	/**
	 * Returns the text between name={ and the last closing brace: for resultStatus={6001} it
	 * returns 6001. The item must contain both markers.
	 */
	private String extractField(String compound, String name) {
		String prefix = name + "={";
		int startPos = compound.indexOf(prefix);
		int endPos = compound.lastIndexOf("}");
		String result = compound.substring(startPos + prefix.length(), endPos);
		return result;
	}

	private void handleResult(String resp) {
		// A null reply is dropped and no result is delivered; an empty one is delivered as status
		// 0.
		if (TextUtils.isEmpty(resp)) {
			if (resp == null) {
				return;
			}
			dispatchResult(0, resp);
			return;
		}
		String respStatus = null;
		String result = null;
		// Items are split on semicolons. Only those starting with resultStatus or result= are
		// read, and if either is missing the status is 0.
		String[] values = resp.split(";");
		for (String item : values) {
			if (item.startsWith("resultStatus")) {
				respStatus = extractField(item, "resultStatus");
			}
			if(item.startsWith("result=")) {
				result = extractField(item, "result");
			}
		}

		if (respStatus == null || result == null) {
			dispatchResult(0, resp);
			return;
		}

		// status: 1 success, 2 connection error, 3 cancelled, 0 failed
		int status = 0;
		// Any code other than the four listed keeps status 0, and 9000 gives 1 only when the
		// returned result carries a valid signature.
		switch (Integer.valueOf(respStatus)) {
		case 9000: {
			if (verifySign(result)) {
				status = 1;
			} else {
				status = 0;
			}
			break;
		}
		case 6001:
			status = 3;
			break;

		case 6002:
			status = 2;
			break;

		case 4000:
			status = 0;
			break;
		}
		dispatchResult(status, resp);
	}

	/**
	 * The signed body is everything before &sign_type=. sign_type and sign are read from the
	 * parsed pairs with their quotes removed. Only the RSA type is checked; any other type or a
	 * missing key returns false.
	 */
	private boolean verifySign(String orderString) {
		boolean ret = false;
		JSONObject paramsJsonObj = parseParams(orderString, "&");
		if (paramsJsonObj != null) {
			int position = orderString.indexOf("&sign_type=");
			String bodyStirng = orderString.substring(0, position);
			try {
				String signType = paramsJsonObj.getString("sign_type");
				signType = signType.replace("\"", "");
				String sign = paramsJsonObj.getString("sign");
				sign = sign.replace("\"", "");
				if (signType.equalsIgnoreCase("RSA")) {
					ret = SignatureVerifier
							.verifySignature(
									bodyStirng,
									sign,
									"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCnxj/9qwVfgoUh/y2W89L6BkRAFljhNhgPdyPuBV64bfQNN1PjbCzkIM6qRdKBoLPXmKKMiFYnkd6rAoprih3/PrQEB/VsW8OoM8fxn67UDYuyBTqA23MML9q1+ilIZwBC2AQ2UBVOrFXfFl75p6/B5KsiNG9zpgmLCUYuLkxpLQIDAQAB");
				}
			} catch (JSONException e) {
			}
		}
		return ret;
	}

	/**
	 * Keeps everything after the first = as the value, so a=b=c gives key a and value b=c. Any
	 * exception, such as a piece with no =, makes the whole result null.
	 */
	public JSONObject parseParams(String paramString, String split) {
		JSONObject json = new JSONObject();
		try {
			String[] params = paramString.split(split);
			for (int i = 0; i < params.length; i++) {

				String[] values = params[i].split("=");
				json.put(values[0],
						params[i].substring(values[0].length() + 1));
			}
		} catch (Exception e) {
			json = null;
		}
		return json;
	}

	public void reset() {
		super.reset();
	}

	static class PayHandler extends Handler {
		private WeakReference<AlipayTask> taskRef;

		public PayHandler(AlipayTask task) {
			taskRef = new WeakReference<AlipayTask>(task);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				AlipayTask task = taskRef.get();
				if (task != null) {
					task.handleResult((String) msg.obj);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	@Override
	public void onOrderResult(RechargeResponse response) {
		if (inProgress) {
			return; // 订单未完成前，截获所有订单获取事件
		}

		// The server reply is JSON with body, sign and sign_type. The sign is URL-decoded only for
		// the check and is passed to the SDK as received.
		PayResult result = new PayResult(response.info);
		if ("RSA".equals(result.signType)) {
			boolean verify = SignatureVerifier
					.verifySignature(
							result.body,
							URLDecoder.decode(result.sign),
							"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCl/JNnBSHpoIZUBHToB2TL2z11OqwNGJNABSFPX4vF2wvXU6nyd6rlYTErnyOXDy5wSxpdRTY5GPVvG2IJtxyoUjw8LCEI8gp/1XibiCXbHjTFeMoETMBUbax9ZV8R0c6hN4t4RjU1zWmuh4u362d7H+c1gMLRlEWnCno3QaAjIwIDAQAB");
			if (verify) {
				Locale locale = Locale.getDefault();
				// Rebuilds the order as the body followed by quoted parameters, e.g.
				// body&sign_type="RSA"&sign="abc".
				String payInfo = String.format(locale,
						"%s&sign_type=\"%s\"&sign=\"%s\"", result.body,
						result.signType, result.sign);
				startPayTask(payInfo);
			} else {
				// A failed check or a non-RSA type ends with status 0 before any SDK call. The
				// empty message means reportLog sends nothing.
				dispatchResult(0, "");
			}
		} else {
			dispatchResult(0, "");
		}
	}
}
