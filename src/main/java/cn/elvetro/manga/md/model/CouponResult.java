/*
 * Parses a coupon-list response into arrays of Coupon and GoodsSummary objects, together with the
 * ret code and msg. The text becomes an object through JsonUtil.parseJSONObject. A null from that
 * call, like an empty input string, makes parse return null, and each array element is passed to
 * its own type's fromJson.
 */
package cn.elvetro.manga.md.model;

import android.text.TextUtils;

import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.logic.GoodsSummary;
import cn.elvetro.manga.md.model.coupon.Coupon;
import cn.elvetro.manga.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponResult extends BaseResponse {
    /**
     * Null when the response has no coupons array and zero-length when it has an empty one;
     * extraInfo follows the same rule with extrainfo.
     */
    public Coupon[] coupons;
    public GoodsSummary[] extraInfo;

    public static CouponResult parse(String respJson) {
        CouponResult data = null;
        if (!TextUtils.isEmpty(respJson)) {
            JSONObject jsonObj = JsonUtil.parseJSONObject(respJson);
            if (jsonObj != null) {
                data = new CouponResult();
                data.code = JsonUtil.optInt(jsonObj, "ret", -1);
                data.message = JsonUtil.optString(jsonObj, "msg", "");

                JSONArray jsonArrCoupon=JsonUtil.optJSONArray(jsonObj,"coupons");
                if(jsonArrCoupon!=null) {
                    int len=jsonArrCoupon.length();
                    // The array is sized from the JSON length first, so index i here always
                    // matches index i in the response; for example, three entries fill coupons[0]
                    // to coupons[2].
                    data.coupons=new Coupon[len];
                    for(int i=0; i<len; i++){
                        data.coupons[i]=Coupon.fromJson(JsonUtil.optJSONObject(jsonArrCoupon, i));
                    }
                }

                JSONArray jsonArrGoods=JsonUtil.optJSONArray(jsonObj,"extrainfo");
                if(jsonArrGoods!=null) {
                    int len=jsonArrGoods.length();
                    data.extraInfo=new GoodsSummary[len];
                    for(int i=0; i<len; i++){
                        data.extraInfo[i]=GoodsSummary.fromJson(JsonUtil.optJSONObject(jsonArrGoods, i));
                    }
                }
            }
        }
        return data;
    }
}
