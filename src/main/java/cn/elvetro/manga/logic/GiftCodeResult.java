/*
 * Parses a gift-code response: "ret" (0 if absent), "msg", and the gift id, code and user id.
 * These are read from the top level into the GiftCode created by the constructor. An empty body or
 * malformed JSON returns null.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftCodeResult extends BaseResponse{
    public GiftCode giftCode;
	
    public GiftCodeResult(){
        giftCode = new GiftCode();
    }
    
	public static GiftCodeResult parse(String body){
		GiftCodeResult rlt = null;
		if(!TextUtils.isEmpty(body)){
			rlt = new GiftCodeResult();
			
			try{
				JSONObject json = new JSONObject(body);
				rlt.code = JsonUtil.optInt(json, "ret", 0);
				rlt.message = JsonUtil.optString(json, "msg", "");
				
				rlt.giftCode.giftId = JsonUtil.optInt(json, "giftid", 0);
				rlt.giftCode.code = JsonUtil.optString(json, "giftcode", "");
				rlt.giftCode.userId = JsonUtil.optInt(json, "userid", 0);
				

			} catch (JSONException e) {
				rlt = null;
			}
		}
		return rlt;
	}
}
