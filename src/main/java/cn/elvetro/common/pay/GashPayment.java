/*
 * Hands an order to an external payment activity and reads the outcome from an ActivityResult
 * event. The object registers on the default EventBus when built and unregisters in reset, so an
 * ActivityResult posted to the bus reaches onGashResultEvent on the main thread. onOrderResult
 * parses the order info into a PayRequest, packs its fields into a parameter set and launches
 * LibraryActivity with request code 191.
 */
package cn.elvetro.common.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.elvetro.manga.logic.RechargeResponse;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.model.PayRequest;
import cn.elvetro.manga.md.model.order.ActivityResult;

import com.p99apy.appjar.LibraryActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GashPayment extends PayProcess {
	public GashPayment(Activity activity) {
		super(activity);
		
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void reset() {
		super.reset();
		
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onOrderResult(RechargeResponse result) {
		PayRequest pr = PayRequest.parse(result.info);
		
		// 组装支付请求参数
		com.p99apy.appjar.a_2 params = new com.p99apy.appjar.a_2();
	    params.a("MSG_TYPE", "0100");
	    params.a("PCODE", "300000");
	    params.a("CID", pr.chapterId);
	    params.a("COID", result.payId);
	    params.a("RETURN_URL", pr.returnUrl);
	    params.a("CUID", pr.uid);
	    params.a("AMOUNT", pr.amount);
	    params.a("ORDER_TYPE", "E");
	    params.a("ERQC", pr.erqc);
	    params.a("USER_ACCTID", String.valueOf(UserSession.getInstance().getUserInfo().getUserId()));
		
		String payData = params.a();
		Intent intent = new Intent(activity, LibraryActivity.class);
		intent.putExtra("data", payData);
		// The same code, 191, is checked in onGashResultEvent to pick out this launch's result.
		activity.startActivityForResult(intent, 191);
	}
	
    @Subscribe(threadMode = ThreadMode.MAIN)  
    public void onGashResultEvent(ActivityResult event) {
    	if(event != null){
    		// Status starts as 3 (canceled). An event with another request code, a result with no
    		// Response, or any exception while parsing is therefore delivered as canceled.
    		PaymentResult pr = new PaymentResult();
    		pr.info = orderInfo;
    		pr.status = 3;	// 取消
    		String errInfo = "";
    		
    		try {
    			if (event.requestCode == 191) {
    				if (event.resultCode == Activity.RESULT_OK) {
    					Bundle bundle = event.data.getExtras();
    					if(bundle != null && bundle.containsKey("Response")){
    						errInfo = bundle.getString("Response");

    						if(!TextUtils.isEmpty(errInfo)){
    							// The first five characters of the response are dropped before
    							// parsing. Status becomes 1 when payStatus equals S in any case,
    							// otherwise 0 with payMessage as the text.
    							com.p99apy.appjar.a_2 ret = new com.p99apy.appjar.a_2(errInfo.substring(5));
    							String payStatus = ret.a("PAY_STATUS");
    							String payMessage = ret.a("RMSG_CHI");
    							if(payStatus.equalsIgnoreCase("S")){
    								pr.status = 1;	// 成功
    							} else {
    								pr.status = 0;	// 失败
    								pr.message = payMessage;
    							}
    						}
    					}
    				} else if (event.resultCode == Activity.RESULT_CANCELED) {
    					pr.status = 3;
    				}
    			}				
    		} catch (Exception e) {
    		}
    		
    		// errInfo holds the raw Response string, or stays empty when none was read.
    		deliver(pr,errInfo);
    	}
    }
}
