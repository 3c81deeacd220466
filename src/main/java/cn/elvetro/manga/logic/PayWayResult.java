/*
 * Parses the payment options for an order: the "ret" code (-1 if absent), message, order id,
 * timeout and the "payway_config" object. That object holds a display switch and a list of
 * OrderPayWay entries. An empty body or any JSONException returns null.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import cn.elvetro.manga.md.model.OrderPayWay;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.util.JsonUtil;

public class PayWayResult extends BaseResponse{
	public int orderId;
	public boolean display;
	public int timeout;
	
	public ArrayList<OrderPayWay> payWays;
	/**
	 * payWays starts as an empty list, so it is empty rather than null when no config or ways are
	 * sent.
	 */
	public PayWayResult(){
		payWays=new ArrayList<OrderPayWay>();
	}
	
	public static PayWayResult parse(String body){
		PayWayResult rlt=null;
		if(!TextUtils.isEmpty(body)){
			rlt=new PayWayResult();
			try {
				JSONObject json = new JSONObject(body);
				rlt.code = JsonUtil.optInt(json, "ret", -1);
				rlt.message=JsonUtil.optString(json, "msg", "");
				rlt.orderId=JsonUtil.optInt(json, "orderid", 0);
				
				JSONObject payJson=JsonUtil.optJSONObject(json, "payway_config");
				if(payJson!=null){
					// Any nonzero display value counts as true, e.g. 2 gives true, while 0 or an
					// absent key gives false.
					rlt.display=JsonUtil.optInt(payJson, "display", 0)==0?false:true;
					JSONArray wayArray=JsonUtil.optJSONArray(payJson, "ways");
					if(wayArray!=null){
						int length=wayArray.length();
						for(int i=0;i<length;i++){
							OrderPayWay way=OrderPayWay.parse(wayArray.getJSONObject(i));
							rlt.payWays.add(way);
						}
					}
				}
				
				rlt.timeout=JsonUtil.optInt(json, "timeout", 0);
			} catch (JSONException e) {
				rlt=null;
			}
		}
		return rlt;
	}
	
}
