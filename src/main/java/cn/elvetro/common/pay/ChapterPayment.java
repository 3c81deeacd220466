/*
 * Buys a single chapter in two steps. First, start sends a one-item order through
 * ApiClient.placeOrder on a background task. Then, if the server accepts it and offers pay way 0,
 * a PayController is started with this object as its listener. Server refusals and the channel's
 * later PayEvent both become Callback calls plus a toast: onPaid when the chapter is owned,
 * onPayResult otherwise. Callbacks fire only if setCallback was called, and release frees the
 * channel.
 */
package cn.elvetro.common.pay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.PayWayResult;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.model.OrderPayWay;
import cn.elvetro.manga.md.model.ReadPosition;
import cn.elvetro.manga.md.store.PurchaseRecordStore;
import cn.elvetro.manga.ui.UnitFormatter;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.wbk.ui.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterPayment implements PayChannel.PayListener {
	private Context context;
	private int mangaId;
	private int chapterId;
	private String title;
	private int orderType;
	private int priceType;
	private Callback callback;
	
	private OrderTask orderTask;
	private PayChannel payment;
	
	public interface Callback {
		void onPaid(int chapterId);
		void onPayResult(int chapterId,boolean isCoupon);
	}
	
	/**
	 * Runs the order request in the background and handles the server's answer when it completes;
	 * limit and type are fixed request values.
	 */
	private class OrderTask extends BaseAsyncTask<Void, Void, PayWayResult> {
		private int userId;
		private String token;
		private int mangaId;
		private int limit = 30;
		private int type = 1;
		private int lastId;
		private String orderJson;
		private String title;
		private int payFlag;
		
		public OrderTask(int mangaId,String title,String orderJson,int payFlag){
			userId = UserSession.getInstance().getUserInfo().getUserId();
			token = UserSession.getInstance().getUserInfo().getToken();
			this.mangaId = mangaId;
			this.lastId = mangaId;
			this.title = title;
			this.orderJson = orderJson;
			this.payFlag = payFlag;
		}

		protected PayWayResult requestOrder(Void... params) {
			ApiClient api = new ApiClient();
			return api.placeOrder(userId, limit, token, type, mangaId, lastId, orderJson, "", "","", payFlag);
		}
		
		protected void onOrderResult(PayWayResult result){
			super.onPostExecute(result);
			
			String message = "";
			if(result != null){
				switch(result.code){
					case 0:	// 下单成功
					{
						// Only pay way id 0 is used; when the result lists none, no payment starts
						// and neither a callback nor a toast is issued.
						OrderPayWay bzkw = findPayWay(result.payWays,0);
						if(bzkw != null){
							// context must be an Activity here or the cast throws. The channel is
							// kept in payment so release can free it, and its PayEvent comes back
							// to onPayEvent.
							PayChannel channel = payment = new PayController((Activity) context,false);
							channel.onStart();
							channel.setListener(ChapterPayment.this);
							PayRequest pr = new PayRequest();
							pr.userId = UserSession.getInstance().getUserInfo().getUserId();
							pr.productId = String.valueOf(result.orderId);
							pr.productName = title;
							pr.productDesc = title;
							pr.price = bzkw.reducedPrice;
							pr.channel = bzkw.payWayId;
							pr.extra = "ORDER";
							// extraInfo joins limit and the order id, e.g. "30,12345" for order
							// 12345.
							pr.extraInfo = limit + "," + result.orderId;
							channel.startPay(pr);
						}
						break;
					}
					// Codes 222 and 221 both report the chapter as paid, each with its own
					// message.
					case 222:
						message = context.getString(R.string.orderChapterExpired);
						if(callback != null){
							callback.onPaid(chapterId);
						}
						break;
					case 221:
						message = context.getString(R.string.orderChapterBought);
						if(callback != null){
							callback.onPaid(chapterId);
						}
						break;
					case 204:
						message = context.getString(R.string.orderChapterPriceError);
						if(callback != null){
							callback.onPayResult(chapterId,false);
						}
						break;
					case 228:
						message = context.getString(R.string.pay_coupon_used);
						if(callback != null){
							callback.onPayResult(chapterId,true);
						}
						break;
					// Unknown codes show the server's message, or a failure text formatted with
					// the code when that message is empty.
					default:
						message = TextUtils.isEmpty(result.message)?
								context.getString(R.string.orderChapterFailed, result.code):result.message;
						if(callback != null){
							callback.onPayResult(chapterId,false);
						}
						break;
				}
				
				// Toasts appear only when a callback is set, both here and in the null-result
				// branch.
				if(!TextUtils.isEmpty(message) && callback != null){
					showToast(message);
				}
			} else {
				if(callback != null){
					callback.onPayResult(chapterId,false);
					
					showToast(context.getString(R.string.place_order_failed));
				}
			}
			LoginExpiredHandler.handleErrorResult(context, result);
		}

		@Override
		protected PayWayResult doInBackground(Void... params) {
			return requestOrder(params);
		}

		@Override
		protected void onPostExecute(PayWayResult result) {
			onOrderResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	/**
	 * Returns the first pay way with the given id, or null for a null or empty list or when
	 * nothing matches.
	 */
	private OrderPayWay findPayWay(List<OrderPayWay> payWays,int id){
		if(payWays != null && !payWays.isEmpty()){
			for(OrderPayWay payWay : payWays){
				if(payWay.payWayId == id){
					return payWay;
				}
			}
		}
		return null;
	}
	
	/**
	 * Yields e.g. {"mid":12,"cid":345}; a JSONException is ignored, leaving the object partly
	 * filled.
	 */
	private JSONObject buildOrderJson(int mangaId,int chapterId){
		JSONObject json = new JSONObject();
		try {
			json.put("mid", mangaId);
			json.put("cid", chapterId);
		} catch (JSONException e) {
		}
		
		return json;
	}
	
	/**
	 * Cancels a previous task still in flight before starting the new one.
	 */
	private void startOrderTask(int mangaId,String title,String orderJson,int payFlag){
		if(orderTask != null) {
			orderTask.cancel(true);
		}
		orderTask = new OrderTask(mangaId,title,orderJson,payFlag);
		orderTask.executeTask();
	}
	
	private void showToast(String message){
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	public ChapterPayment(Context context,int mangaId,int chapterId,String title,int orderType,int priceType){
		this.context = context;
		this.mangaId = mangaId;
		this.chapterId = chapterId;
		this.title = title;
		this.orderType = orderType;
		this.priceType = priceType;
	}
	
	/**
	 * The title joins the comic title with the short chapter label from UnitFormatter. The order
	 * body is a JSON array holding one entry, and priceType is sent as the pay flag.
	 */
	public void start(){
		String orderTitle = String.format("%s %s", title,UnitFormatter.formatUnitShort(context, chapterId));
		
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(buildOrderJson(mangaId,chapterId));
		
		startOrderTask(orderType,orderTitle,jsonArray.toString(),priceType);
	}
	
	public void setCallback(Callback callback){
		this.callback = callback;
	}

	@Override
	public void onPayEvent(PayEvent pi) {
		if(pi != null){
			String message = null;
			switch(pi.status){
				case 1:	// 成功
					// The purchase is stored with the current time before the callback runs, so
					// the chapter already counts as bought when onPaid is called.
					PurchaseRecordStore.getInstance().put(new ReadPosition(mangaId, chapterId, System.currentTimeMillis()));
					if(callback != null){
						callback.onPaid(chapterId);
					}
					break;
				case 10:
					message = context.getString(R.string.pay_coupon_used);
					if(callback != null){
						callback.onPayResult(chapterId,true);
					}
					break;
				case 8:
					message = context.getString(R.string.payNetworkError);
					if(callback != null){
						callback.onPayResult(chapterId,false);
					}
					break;
				default:
					message = context.getString(R.string.payFailed,pi.status);
					if(callback != null){
						callback.onPayResult(chapterId,false);
					}
					break;
				// Case 9 still matches even though it comes after default, since Java selects
				// labels by value, not by position.
				case 9:
					message = context.getString(R.string.payCanceled);
					if(callback != null){
						callback.onPayResult(chapterId,false);
					}
					break;
			}
			
			if(!TextUtils.isEmpty(message)){
				showToast(message);
			}
		}
	}
	
	/**
	 * Releases and drops the channel created on a successful order; does nothing when no channel
	 * exists.
	 */
	public void release(){
		if(payment != null){
			payment.release();
			payment = null;
		}
	}
}
