/*
 * Parses a gift details response into an OrderRecord with a nested AppInfo, plus the server time.
 * The gift fields come from the "giftinfo" object. Without that object, gift and serverTime stay
 * null while code and message are still set.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftInfoResult extends BaseResponse{
    public OrderRecord gift;
    public Date serverTime;
	
	public static GiftInfoResult parse(String body){
		GiftInfoResult rlt = null;
		if(!TextUtils.isEmpty(body)){
			rlt = new GiftInfoResult();
			
			SimpleDateFormat timeFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				JSONObject json = new JSONObject(body);
				rlt.code = JsonUtil.optInt(json, "ret", 0);
				rlt.message = JsonUtil.optString(json, "msg", "");
				
				if(json.has("giftinfo")){
					// json is rebound to the inner object, so "servertime" below is read from
					// inside "giftinfo", not from the top level.
					json=json.getJSONObject("giftinfo");
					rlt.gift = new OrderRecord();
					rlt.gift.comicInfo = new AppInfo();
					// OrderRecord fields take the key named on each line, e.g. status from "id",
					// orderNo from "title" and flag from "status".
					rlt.gift.status = JsonUtil.optInt(json, "id", 0);
					rlt.gift.quantity = JsonUtil.optInt(json, "num", 0);
					rlt.gift.orderNo = JsonUtil.optString(json, "title", "");
					rlt.gift.remark = JsonUtil.optString(json, "info", "");
					// A time string that does not match the yyyy-MM-dd HH:mm:ss pattern throws
					// ParseException, and the catch turns the whole result into null.
					rlt.gift.startTime = timeFormat.parse(JsonUtil.optString(json, "starttime", ""));
					rlt.gift.endTime = timeFormat.parse(JsonUtil.optString(json, "endtime", ""));
					rlt.gift.flag = JsonUtil.optInt(json, "status", 0);
					rlt.gift.comicInfo.appId = JsonUtil.optInt(json, "appid", 0);
					rlt.gift.comicInfo.title = JsonUtil.optString(json, "appname", "");
					rlt.gift.comicInfo.bootParam = JsonUtil.optString(json, "bootparam", "");
					
					rlt.serverTime = timeFormat.parse(JsonUtil.optString(json, "servertime", ""));
				}
			} catch (JSONException | ParseException e) {
				rlt = null;
			}
		}
		return rlt;
	}
}
